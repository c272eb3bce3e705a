/* Stand-in for the ProGuard-renamed support-library FragmentActivity (android.support.v4.app.FragmentActivity):
 * hands on to support-v4 r7; e() is getSupportFragmentManager(). */
package a.a.a.a;

import android.support.v4.app.FragmentActivity;

public class k extends FragmentActivity {

    public q e() {
        return new q(getSupportFragmentManager());
    }
}
