/*
 * Chains fade-ins across the icons in list. MenuActivity.wheelIndex counts how many steps have
 * finished.
 */
package com.zalsabex.wanghuimeeting;

import android.view.animation.Animation;

import java.util.ArrayList;

/**
 * Advances wheelIndex after each animation and fades the icons in.
 */
class IconFadeInListener implements Animation.AnimationListener {
    final MenuActivity activity;
    final ArrayList list;

    IconFadeInListener(MenuActivity activity, ArrayList list) {
        this.activity = activity;
        this.list = list;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // IconFadeOutListener steps the same field, so one wheelIndex tracks both directions.
        activity.wheelIndex++;
        // With 3 items: 1 and 2 fade in, 3 wraps to 0 and fades out.
        if (activity.wheelIndex == list.size()) {
            activity.wheelIndex = 0;
            activity.fadeOutIcons(list);
        } else {
            activity.fadeInIcons(list);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) { }

    @Override
    public void onAnimationStart(Animation animation) { }
}
