/*
 * Base for the room fragments. onCreate stores the hosting activity in context, and onCreateView
 * calls initViews first and then returns whatever createView inflates. initViews therefore runs
 * before the subclass has built any view. The remaining lifecycle overrides only pass through to
 * the platform.
 */
package com.zalsabex.wanghuimeeting.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**  
 * 类名称：BaseRoomFragment       
 * 描述：基类
 */  
public abstract class BaseRoomFragment extends Fragment {

	public Context context = null;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// context is null until this runs, and it holds whatever getActivity returned at that
		// moment.
		context = this.getActivity();
	}
	
	

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		initViews();
		return createView(inflater);
	}

	public abstract View createView(LayoutInflater inflatar);

	public abstract void initViews();
}
