/*
 * Chains fade-outs across the icons in list, counting finished steps in MenuActivity.wheelIndex.
 */
package com.zalsabex.wanghuimeeting;

import android.view.animation.Animation;

import java.util.ArrayList;

/**
 * Mirror of the forward listener: steps fade the icons out.
 */
class IconFadeOutListener implements Animation.AnimationListener {
    final MenuActivity activity;
    final ArrayList list;

    IconFadeOutListener(MenuActivity activity, ArrayList list) {
        this.activity = activity;
        this.list = list;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The same counter that IconFadeInListener advances, so the two directions share one
        // position.
        activity.wheelIndex++;
        // With 3 items: 1 and 2 fade out, 3 wraps to 0 and fades in.
        if (activity.wheelIndex == list.size()) {
            activity.wheelIndex = 0;
            activity.fadeInIcons(list);
        } else {
            activity.fadeOutIcons(list);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) { }

    @Override
    public void onAnimationStart(Animation animation) { }
}
