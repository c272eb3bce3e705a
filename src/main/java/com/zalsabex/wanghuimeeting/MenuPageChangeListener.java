/*
 * Reacts to the menu ViewPager settling on a page. When the position differs from currentPage, it
 * records the position. If the index is within pageList and videoController exists, it hands that
 * Fragment to the controller.
 */
package com.zalsabex.wanghuimeeting;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

class MenuPageChangeListener implements ViewPager.OnPageChangeListener {
    final MenuActivity activity;

    MenuPageChangeListener(MenuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        if (position != activity.currentPage) {
            activity.currentPage = position;
            if (position < activity.pageList.size()) {
                Fragment page = (Fragment) activity.pageList.get(position);
                if (activity.videoController != null && page != null) {
                    activity.videoController.showFragmentViews(page);
                    activity.videoController.postFragment(page);
                    // Page 0 is never stored as defaultPage. Other pages are stored only while the
                    // controller reports browsable; for example, selecting page 2 then sets
                    // defaultPage to 2.
                    if (activity.videoController.isBrowsable() && position != 0) {
                        activity.defaultPage = position;
                    }
                }
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageScrollStateChanged(int state) { }
}
