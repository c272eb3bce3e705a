package com.zalsabex.wanghuimeeting;

import a.a.a.a.f;
import a.a.a.e.bg;

class MenuPageChangeListener implements bg {
    final MenuActivity activity;

    MenuPageChangeListener(MenuActivity activity) {
        this.activity = activity;
    }

    /**
     * Acts only on a real page change; out-of-range positions update currentPage but show nothing.
     */
    @Override
    public void a(int position) {
        if (position != activity.currentPage) {
            activity.currentPage = position;
            if (position < activity.pageList.size()) {
                f page = (f) activity.pageList.get(position);
                if (activity.videoController != null && page != null) {
                    activity.videoController.showFragmentViews(page);
                    activity.videoController.postFragment(page);
                    // defaultPage keeps the last non-zero page shown while the controller is
                    // enabled.
                    if (activity.videoController.isBrowsable() && position != 0) {
                        activity.defaultPage = position;
                    }
                }
            }
        }
    }

    @Override
    public void a(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void b(int position) { }
}
