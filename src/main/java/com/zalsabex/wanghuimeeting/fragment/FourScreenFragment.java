/*
 * Inflates a layout holding four video surfaces and four matching waveform surfaces, gathers them
 * into two lists in slot order, and hands both lists to the host activity through
 * AttendeeListener.onViewsCreated. onCreate must run before onCreateView, since it takes the
 * listener from the activity, and onDestroyView empties the lists so the next onCreateView refills
 * them from the newly inflated layout.
 */
package com.zalsabex.wanghuimeeting.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.example.wanghuimeeting.R;
import com.zalsabex.wanghuimeeting.application.MeetingRoomApplication;
import com.zalsabex.wanghuimeeting.listener.AttendeeListener;

import java.util.ArrayList;


/**
 * 四路画面展示Fragment
 */
public class FourScreenFragment extends Fragment {
    // 画面和麦克风波形图
    private AttendeeListener   attendeeListener  = null;
    private MeetingRoomApplication application       = null;
    /**
     * The view fields are reassigned on every onCreateView call, so after each call they refer to
     * the layout that call inflated.
     */
    private SurfaceView   screenView1        = null;
    private SurfaceView   screenView2        = null;
    private SurfaceView   screenView3        = null;
    private SurfaceView   screenView4        = null;
    /**
     * These work as in the nine-view version: the field lists outlive each call to onCreateView,
     * contains skips only the same instance, and onDestroyView clears them.
     */
    ArrayList screenViews        = new ArrayList();
    /**
     * Both lists are filled in the order 1 to 4, so index i of waveViews is the waveform for the
     * surface at index i of screenViews.
     */
    ArrayList waveViews          = new ArrayList();
    private SurfaceView   waveView1          = null;
    private SurfaceView   waveView2          = null;
    private SurfaceView   waveView3          = null;
    private SurfaceView   waveView4          = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.e("surfacenie", "onCreateView time="+System.currentTimeMillis() );

        // With a null root the container argument is not used here; the fragment manager attaches
        // the returned view itself.
        View view = inflater.inflate(R.layout.fragment_surfaceviewfour, null);
        // A missing id makes findViewById return null, and that null is stored in the field and
        // added to the list like any view.
        screenView1 = (SurfaceView) view.findViewById(R.id.sfv_one);
        screenView2 = (SurfaceView) view.findViewById(R.id.sfv_two);
        screenView3 = (SurfaceView) view.findViewById(R.id.sfv_three);
        screenView4 = (SurfaceView) view.findViewById(R.id.sfv_four);

        waveView1 = (SurfaceView) view.findViewById(R.id.sfv_onewave);
        waveView2 = (SurfaceView) view.findViewById(R.id.sfv_twowave);
        waveView3 = (SurfaceView) view.findViewById(R.id.sfv_threewave);
        waveView4 = (SurfaceView) view.findViewById(R.id.sfv_fourwave);

        // contains uses equals, which for views is identity; with the lists cleared by
        // onDestroyView, all four checks find no match and screenViews becomes [screenView1,
        // screenView2, screenView3, screenView4].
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

        // This throws NullPointerException if onCreate has not yet assigned attendeeListener. The
        // listener gets the live lists, which onDestroyView later clears.
        attendeeListener.onViewsCreated(this, screenViews, waveViews);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getActivity() must return an AttendeeListener whose application is a
        // MeetingRoomApplication, or these casts throw ClassCastException.
        attendeeListener = (AttendeeListener)getActivity();
        application = (MeetingRoomApplication)getActivity().getApplication();
        // getActivity() is already non-null here because a fragment is attached to its activity
        // before onCreate runs.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Emptying here rather than in onCreateView keeps the lists populated for the whole time
        // this view exists.
        screenViews.clear();
        waveViews.clear();
        super.onDestroyView();
    }
}
