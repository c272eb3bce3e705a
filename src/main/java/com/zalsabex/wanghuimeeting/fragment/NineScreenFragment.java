/*
 * Inflates a nine-slot layout in which each slot has a video surface and a waveform surface,
 * collects them into two lists ordered 1 to 9, and passes both lists to the host activity through
 * AttendeeListener.onViewsCreated. The calls must come in lifecycle order: onCreate takes the
 * activity as the listener, onCreateView builds and publishes the lists, and onDestroyView empties
 * them. Unlike the four-slot and full-screen fragments, it keeps no reference to the application
 * object.
 */
package com.zalsabex.wanghuimeeting.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.example.wanghuimeeting.R;
import com.zalsabex.wanghuimeeting.listener.AttendeeListener;

import java.util.ArrayList;


/**
 * 九路画面展示Fragment
 */
public class NineScreenFragment extends Fragment {
    // 九个画面
    private AttendeeListener attendeeListener = null;
    /**
     * Each view field is overwritten on every onCreateView with the view found under the matching
     * numbered id, 01 to 09.
     */
    private SurfaceView   screenView1 = null;
    private SurfaceView   screenView2 = null;
    private SurfaceView   screenView3 = null;
    private SurfaceView   screenView4 = null;
    private SurfaceView   screenView5 = null;
    private SurfaceView   screenView6 = null;
    private SurfaceView   screenView7 = null;
    private SurfaceView   screenView8 = null;
    private SurfaceView   screenView9 = null;
    // 麦克风波形图
    private SurfaceView   waveView1        = null;
    private SurfaceView   waveView2        = null;
    private SurfaceView   waveView3        = null;
    private SurfaceView   waveView4        = null;
    private SurfaceView   waveView5        = null;
    private SurfaceView   waveView6        = null;
    private SurfaceView   waveView7        = null;
    private SurfaceView   waveView8        = null;
    private SurfaceView   waveView9        = null;
    /**
     * Both lists are fields, so they outlive each call to onCreateView. The contains checks skip
     * only the same instance, and a fresh inflate yields new views, so the lists rely on
     * onDestroyView clearing them before onCreateView runs again.
     */
    ArrayList screenViews = new ArrayList();
    /**
     * Filled in the same 1-to-9 order as screenViews, so waveViews.get(i) is the waveform for
     * screenViews.get(i).
     */
    ArrayList waveViews   = new ArrayList();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with a null root, so the container argument is unused and the fragment manager
        // attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_surfaceviewnineroad,
                null);
        // 画面
        screenView1 = (SurfaceView) view
                .findViewById(R.id.sfv_ninescreenview01);
        // findViewById returns null for an id missing from this layout, and the field then holds
        // null.
        screenView2 = (SurfaceView) view
                .findViewById(R.id.sfv_ninescreenview02);
        screenView3 = (SurfaceView) view
                .findViewById(R.id.sfv_ninescreenview03);
        screenView4 = (SurfaceView) view
                .findViewById(R.id.sfv_ninescreenview04);
        screenView5 = (SurfaceView) view
                .findViewById(R.id.sfv_ninescreenview05);
        screenView6 = (SurfaceView) view
                .findViewById(R.id.sfv_ninescreenview06);
        screenView7 = (SurfaceView) view
                .findViewById(R.id.sfv_ninescreenview07);
        screenView8 = (SurfaceView) view
                .findViewById(R.id.sfv_ninescreenview08);
        screenView9 = (SurfaceView) view
                .findViewById(R.id.sfv_ninescreenview09);
        // 波形图
        waveView1 = (SurfaceView) view
                .findViewById(R.id.sfv_ninescreen01wave);
        waveView2 = (SurfaceView) view
                .findViewById(R.id.sfv_ninescreen02wave);
        waveView3 = (SurfaceView) view
                .findViewById(R.id.sfv_ninescreen03wave);
        waveView4 = (SurfaceView) view
                .findViewById(R.id.sfv_ninescreen04wave);
        waveView5 = (SurfaceView) view
                .findViewById(R.id.sfv_ninescreen05wave);
        waveView6 = (SurfaceView) view
                .findViewById(R.id.sfv_ninescreen06wave);
        waveView7 = (SurfaceView) view
                .findViewById(R.id.sfv_ninescreen07wave);
        waveView8 = (SurfaceView) view
                .findViewById(R.id.sfv_ninescreen08wave);
        waveView9 = (SurfaceView) view
                .findViewById(R.id.sfv_ninescreen09wave);

        // Trace with empty lists: all nine contains checks return false, so nine adds run and
        // screenViews ends with screenView1 at index 0 through screenView9 at index 8.
        if (!screenViews.contains(screenView1)) {
            screenViews.add(screenView1);
        }
        if (!screenViews.contains(screenView2)) {
            screenViews.add(screenView2);
        }
        if (!screenViews.contains(screenView3)) {
            screenViews.add(screenView3);
        }
        if (!screenViews.contains(screenView4)) {
            screenViews.add(screenView4);
        }
        if (!screenViews.contains(screenView5)) {
            screenViews.add(screenView5);
        }
        if (!screenViews.contains(screenView6)) {
            screenViews.add(screenView6);
        }
        if (!screenViews.contains(screenView7)) {
            screenViews.add(screenView7);
        }
        if (!screenViews.contains(screenView8)) {
            screenViews.add(screenView8);
        }
        // If two lookups ever yielded the same object, or both yielded null, the later check would
        // skip it and every following view would sit one index lower than its slot number.
        if (!screenViews.contains(screenView9)) {
            screenViews.add(screenView9);
        }

        // The waveform checks follow the same order, which keeps both lists at nine entries with
        // matching indices when every lookup returns a distinct view.
        if (!waveViews.contains(waveView1)) {
            waveViews.add(waveView1);
        }
        if (!waveViews.contains(waveView2)) {
            waveViews.add(waveView2);
        }
        if (!waveViews.contains(waveView3)) {
            waveViews.add(waveView3);
        }
        if (!waveViews.contains(waveView4)) {
            waveViews.add(waveView4);
        }
        if (!waveViews.contains(waveView5)) {
            waveViews.add(waveView5);
        }
        if (!waveViews.contains(waveView6)) {
            waveViews.add(waveView6);
        }
        if (!waveViews.contains(waveView7)) {
            waveViews.add(waveView7);
        }
        if (!waveViews.contains(waveView8)) {
            waveViews.add(waveView8);
        }
        if (!waveViews.contains(waveView9)) {
            waveViews.add(waveView9);
        }

        // attendeeListener is assigned only in onCreate, so if onCreateView runs first this throws
        // NullPointerException. The listener receives these same list objects, not copies, so the
        // clear in onDestroyView also empties what it holds.
        attendeeListener.onViewsCreated(this, screenViews, waveViews);
        // The returned root holds the same surfaces that were just published to the listener.
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Whatever getActivity() returns must implement AttendeeListener, or this cast throws
        // ClassCastException.
        attendeeListener = (AttendeeListener)getActivity();
        // getActivity() is non-null here, since the fragment is attached before onCreate is
        // called.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        // onStart and onStop only delegate to the superclass.
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Clearing drops the references to this layout's views, so the next call to onCreateView
        // starts from empty lists and rebuilds them in slot order.
        screenViews.clear();
        waveViews.clear();
        super.onDestroyView();
    }
}
