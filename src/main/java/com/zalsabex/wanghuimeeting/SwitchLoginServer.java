/*
 * Screen for choosing or editing the login server. onCreate fills the host and two port fields
 * from the active server and attaches listeners for back, touches on the host field and saving.
 * showIpPopup lists the saved servers in a ListPopupWindow anchored to the host field. onStop
 * drops the popup and adapter so the next call builds them again.
 */
package com.zalsabex.wanghuimeeting;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.base.surface.DeviceUtil;
import com.example.wanghuimeeting.R;
import com.zalsabex.wanghuimeeting.application.MeetingRoomApplication;
import com.zalsabex.wanghuimeeting.application.ServerEntry;
import com.zalsabex.wanghuimeeting.util.StatusBarHelper;

import java.util.ArrayList;

public class SwitchLoginServer extends Activity {
	ListPopupWindow ipPopup;
	EditText ipEdit;
	EditText udpPortEdit;
	EditText tcpPortEdit;
	MeetingRoomApplication app = null;
	/**
	 * Display text for the popup, one "host : port : secondPort" line per saved server, for
	 * example "srv : 5000 : 6000".
	 */
	private ArrayList<String> ipItems = new ArrayList<String>();
	private ListAdapter adapter;

	/**
	 * Fields are filled only when an active server exists and is marked active; both ports are
	 * formatted with DeviceUtil.formatInt.
	 */
	private void fillFields() {
		if (this.app != null) {
			ServerEntry serverEntry = this.app.getActiveServer();
			if ((serverEntry != null) && (serverEntry.active)) {
				this.ipEdit.setText(serverEntry.host);
				this.udpPortEdit.setText(DeviceUtil.formatInt(serverEntry.port));
				this.tcpPortEdit.setText(DeviceUtil.formatInt(serverEntry.secondPort));
			}
		}
	}

	/**
	 * ipItems is rebuilt only when its size differs from the server count. Null entries are
	 * skipped, so with any null entry the sizes never match and the list is rebuilt on every call.
	 */
	final void showIpPopup() {
		try {
			ArrayList serverList;
			if (this.app != null && (serverList = this.app.getServerEntries()) != null) {
				if (this.ipItems.size() != serverList.size()) {
					this.ipItems.clear();
					for (int i = 0; i < serverList.size(); i++) {
						ServerEntry serverEntry = (ServerEntry) serverList.get(i);
						if (serverEntry != null) {
							StringBuilder sb = new StringBuilder();
							sb.append(serverEntry.host)
									.append(" : ")
									.append(serverEntry.port)
									.append(" : ")
									.append(serverEntry.secondPort);
							this.ipItems.add(sb.toString());
						}
					}
				}
				// An empty server list drops the popup and adapter and shows nothing.
				if (serverList.size() <= 0) {
					this.adapter = null;
					this.ipPopup = null;
				} else {
					// The popup is built once and reused. The adapter wraps ipItems itself, so
					// later rebuilds of that list change what the existing popup shows.
					if (this.ipPopup == null) {
						this.ipPopup = new ListPopupWindow(this);
						if (this.adapter == null) {
							this.adapter = new ArrayAdapter<String>(this,
									R.layout.listpopupwindowitem, this.ipItems);
						}
						this.ipPopup.setAdapter(this.adapter);
						this.ipPopup.setAnchorView(this.ipEdit);
						this.ipPopup.setModal(true);
						this.ipPopup
								.setOnItemClickListener(new ServerListItemClickListener(this));
						this.ipPopup
								.setOnDismissListener(new ServerPopupDismissListener(this));
					}
					this.ipPopup.show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.app = ((MeetingRoomApplication) getApplication());
		setContentView(R.layout.activity_switchloginserver);
		StatusBarHelper.setStatusBarColor(this, R.color.switchiptitle);
		TextView ipTextView = (TextView) findViewById(R.id.tv_ip);
		TextView udpTextView = (TextView) findViewById(R.id.tv_udp);
		TextView tcpTextView = (TextView) findViewById(R.id.tv_tcp);
		Button leftBackButton = (Button) findViewById(R.id.btn_backtologin);
		ipTextView.getPaint().setFakeBoldText(true);
		udpTextView.getPaint().setFakeBoldText(true);
		tcpTextView.getPaint().setFakeBoldText(true);
		this.ipEdit = ((EditText) findViewById(R.id.et_changeip));
		this.udpPortEdit = ((EditText) findViewById(R.id.et_changeudpport));
		this.tcpPortEdit = ((EditText) findViewById(R.id.et_changetcpport));
		Button ipCommitBtn = (Button) findViewById(R.id.btn_ipcommit);
		fillFields();
		// 点击按钮
		leftBackButton.setOnClickListener(new FinishClickListener(this));
		this.ipEdit.setOnTouchListener(new DrawableTouchListener(this));
		ipCommitBtn.setOnClickListener(new SwitchLoginServerSaveListener(this));
	}

	@Override
	protected void onStop() {
		// Cleared so the next showIpPopup creates a fresh popup and adapter.
		this.ipPopup = null;
		this.adapter = null;
		super.onStop();
	}
}
