/* Stand-in for the ProGuard-renamed support-library FragmentPagerAdapter (android.support.v4.app.FragmentPagerAdapter):
 * hands on to support-v4 r7; a(int) is getItem, b() is getCount, a(Object) is getItemPosition. */
package a.a.a.a;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;

public abstract class z extends FragmentPagerAdapter {

    public z(q fm) {
        super(fm.manager);
    }

    public abstract f a(int position);

    public abstract int b();

    public int a(Object object) {
        return super.getItemPosition(object);
    }

    @Override
    public Fragment getItem(int position) {
        return a(position);
    }

    @Override
    public int getCount() {
        return b();
    }

    @Override
    public int getItemPosition(Object object) {
        return a(object);
    }
}
