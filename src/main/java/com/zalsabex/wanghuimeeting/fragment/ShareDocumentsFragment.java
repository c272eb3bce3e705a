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

public class ShareDocumentsFragment extends Fragment {

	/**
	 * Null until onCreate runs. onCreateView dereferences it, so onCreate must run before it.
	 */
	private AttendeeListener attendeeListener = null;
	private ArrayList surfaceViews = new ArrayList();
	// 共享文档界面
	private SurfaceView surfaceView = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {
		
		View view=inflater.inflate(R.layout.fragment_sharedocuments, null);
		//初始化surface
		surfaceView=(SurfaceView)view.findViewById(R.id.sfv_sharedocuments);
        // Each call to onCreateView adds another surface view. onDestroyView clears the list so
        // old views are not passed again.
        surfaceViews.add(surfaceView);
        attendeeListener.onViewsCreated(this,surfaceViews,null);		
		return view;
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		attendeeListener = (AttendeeListener) getActivity();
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
        //清空数据保存
		surfaceViews.clear();
		super.onDestroyView();
	}

}
