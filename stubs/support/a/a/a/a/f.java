/* Stand-in for the ProGuard-renamed support-library Fragment (android.support.v4.app.Fragment):
 * hands on to support-v4 r7 under the short names the code overrides and calls. */
package a.a.a.a;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class f extends Fragment {

    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void c(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public final FragmentActivity b() {
        return getActivity();
    }

    public void g() {
        super.onStart();
    }

    public void j() {
        super.onStop();
    }

    public void l() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        c(savedInstanceState);
    }

    @Override
    public void onStart() {
        g();
    }

    @Override
    public void onStop() {
        j();
    }

    @Override
    public void onDestroyView() {
        l();
    }
}
