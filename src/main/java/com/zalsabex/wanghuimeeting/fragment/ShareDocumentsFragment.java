package com.zalsabex.wanghuimeeting.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.example.wanghuimeeting.R;
import com.zalsabex.wanghuimeeting.listener.AttendeeListener;

import java.util.ArrayList;

public class ShareDocumentsFragment extends a.a.a.a.f {

	/**
	 * Null until c runs. Method a dereferences it, so c must run before a.
	 */
	private AttendeeListener sharePresenter = null;
	private ArrayList surfaceViews = new ArrayList();
	// 共享文档界面
	private SurfaceView surfaceView = null;
	
	@Override
	public View a(LayoutInflater layoutInflater, ViewGroup paramViewGroup,
			 Bundle paramBundle) {
		
		View view=layoutInflater.inflate(R.layout.fragment_sharedocuments, null);
		//初始化surface
		surfaceView=(SurfaceView)view.findViewById(R.id.sfv_sharedocuments);
        // Each call to a adds another surface view. l clears the list so old views are not passed
        // again.
        surfaceViews.add(surfaceView);
        sharePresenter.onAttendeesUpdated(this,surfaceViews,null);		
		return view;
	}
	
    @Override
	public void c(Bundle paramBundle) {
		sharePresenter = (AttendeeListener) b();
		super.c(paramBundle);
	}
    
	@Override
	public void g() {
          super.g();
	}
	
	@Override
	public void j() {        
		super.j();
	}

	@Override
	public void l() {
        //清空数据保存
		surfaceViews.clear();
		super.l();
	}

}
