/* Stand-in for the ProGuard-renamed support-library ViewPager.OnPageChangeListener: a(int) is onPageSelected,
 * a(int,float,int) is onPageScrolled, b(int) is onPageScrollStateChanged; hands on to support-v4 r7. */
package a.a.a.e;

import android.support.v4.view.ViewPager;

public interface bg extends ViewPager.OnPageChangeListener {

    void a(int position);

    void a(int position, float positionOffset, int positionOffsetPixels);

    void b(int state);

    @Override
    default void onPageSelected(int position) {
        a(position);
    }

    @Override
    default void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        a(position, positionOffset, positionOffsetPixels);
    }

    @Override
    default void onPageScrollStateChanged(int state) {
        b(state);
    }
}
