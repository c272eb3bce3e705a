/*
 * Runs menu bar animations one after another. The head of menuBarQueue stands for the animation
 * now playing and stays there until this end callback removes it.
 */
package com.zalsabex.wanghuimeeting;

import android.animation.Animator;

/**
 * Same drain pattern for menuBarQueue: the head is removed as finished, and the next menu bar
 * animation starts while entries remain.
 */
class MenuBarAnimationListener implements Animator.AnimatorListener {
    final MenuActivity activity;

    MenuBarAnimationListener(MenuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationCancel(Animator animation) { }

    /**
     * Android calls onAnimationEnd after onAnimationCancel, so a cancelled animation also advances
     * the queue.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        // menuBarLock guards the queue during the check and removal.
        activity.menuBarLock.lock();
        try {
            // With an empty queue there is no entry for this animation, so the end event changes
            // nothing.
            if (activity.menuBarQueue.size() > 0) {
                activity.menuBarQueue.removeFirst();
                // The next animation starts only after the finished entry is gone, so the new head
                // is the one now running.
                if (activity.menuBarQueue.size() > 0) {
                    activity.animateMenuBar();
                }
            }
        } finally {
            activity.menuBarLock.unlock();
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation) { }

    @Override
    public void onAnimationStart(Animator animation) { }
}
