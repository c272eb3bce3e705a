/* Stand-in for the ProGuard-renamed support-library ViewPager (android.support.v4.view.ViewPager):
 * hands on to support-v4 r7's ViewPager. */
package a.a.a.e;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class ax extends ViewPager {

    public ax(Context context) {
        super(context);
    }

    public ax(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
