/* Stand-in for the ProGuard-renamed support-library FragmentManager (android.support.v4.app.FragmentManager):
 * carries support-v4 r7's manager from k.e() to z's constructor. */
package a.a.a.a;

import android.support.v4.app.FragmentManager;

public class q {

    final FragmentManager manager;

    q(FragmentManager manager) {
        this.manager = manager;
    }
}
