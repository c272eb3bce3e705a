/*
 * Runs title bar animations in sequence. The head of titleBarQueue is the animation playing now
 * and stays queued until this end callback removes it.
 */
package com.zalsabex.wanghuimeeting;

import android.animation.Animator;

/**
 * Drains titleBarQueue: each finished animation removes its entry, and the next title bar
 * animation starts while entries remain.
 */
class TitleBarAnimationListener implements Animator.AnimatorListener {
    final MenuActivity activity;

    TitleBarAnimationListener(MenuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationCancel(Animator animation) { }

    /**
     * Android follows onAnimationCancel with onAnimationEnd, so cancelling an animation also moves
     * the queue on.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        // titleLock guards the queue against concurrent adds.
        activity.titleLock.lock();
        try {
            // With nothing queued, the end event belongs to no entry and is ignored.
            if (activity.titleBarQueue.size() > 0) {
                activity.titleBarQueue.removeFirst();
                // The head is removed before the next start, so whatever is first in the queue is
                // what plays.
                if (activity.titleBarQueue.size() > 0) {
                    activity.animateTitleBar();
                }
            }
        } finally {
            activity.titleLock.unlock();
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation) { }

    @Override
    public void onAnimationStart(Animator animation) { }
}
