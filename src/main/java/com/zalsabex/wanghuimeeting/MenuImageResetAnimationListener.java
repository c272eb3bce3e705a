/*
 * Runs when a wheel animation ends. Holding the activity's requestLock, it stops the icon
 * animations on both sides, hides both bars, shows the one matching wheelVisible, then advances
 * the queue of pending wheel requests. The queue head is the request that just finished. It is
 * removed, and if another request waits, its Integer value starts the next animateWheel, so queued
 * requests play one after another.
 */
package com.zalsabex.wanghuimeeting;

import android.animation.Animator;
import android.view.View;
import android.widget.ImageView;

import java.util.Iterator;

class MenuImageResetAnimationListener implements Animator.AnimatorListener {
    final MenuActivity activity;

    MenuImageResetAnimationListener(MenuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationCancel(Animator animation) { }

    @Override
    public void onAnimationEnd(Animator animation) {
        activity.requestLock.lock();
        try {
            Iterator<ImageView> leftIterator = activity.leftIcons.iterator();
            while (leftIterator.hasNext()) {
                ImageView img = leftIterator.next();
                if (img.getAnimation() != null) {
                    img.getAnimation().cancel();
                }
            }

            Iterator<ImageView> rightIterator = activity.rightIcons.iterator();
            while (rightIterator.hasNext()) {
                ImageView img = rightIterator.next();
                if (img.getAnimation() != null) {
                    img.getAnimation().cancel();
                }
            }

            // Both bars are hidden first, so only one is visible afterward.
            activity.leftBarLayout.setVisibility(View.INVISIBLE);
            activity.rightBarLayout.setVisibility(View.INVISIBLE);

            if (activity.wheelVisible) {
                activity.showRightBar();
            } else {
                activity.showLeftBar();
            }

            // Example: with pendingRequests [2, 5], 2 is dropped and animateWheel(5) runs; 5 stays
            // queued as the head until its own animation ends.
            if (activity.pendingRequests.size() > 0) {
                activity.pendingRequests.removeFirst();
                if (activity.pendingRequests.size() > 0) {
                    int pending = (Integer) activity.pendingRequests.get(0);
                    activity.animateWheel(pending);
                }
            }
        } finally {
            activity.requestLock.unlock();
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation) { }

    @Override
    public void onAnimationStart(Animator animation) { }
}
