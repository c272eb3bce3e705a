/*
 * Shows the meeting attendee list in an AttendeeFragment and forwards roster changes into that
 * fragment's queues, while status strings go to an AttendeeHandler as messages. The activity
 * registers with MeetingRoomApplication under key 3 in onCreate and leaves that registry on back
 * or in onDestroy. A lock-guarded toastEnabled flag ties the lifecycle together: onStop starts an
 * ExitTimer only while the flag is set, onStart cancels the timer, and exitWithMessage clears the
 * flag so that a back press starts no timer.
 */
package com.zalsabex.wanghuimeeting;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.base.surface.LogFacade;
import com.ralsaren.callback.PduHandler;
import com.example.wanghuimeeting.R;
import com.zalsabex.wanghuimeeting.application.ExitDialog;
import com.zalsabex.wanghuimeeting.application.ExitTimer;
import com.zalsabex.wanghuimeeting.application.MeetingRoomApplication;
import com.zalsabex.wanghuimeeting.listener.AttendeeListener;
import com.zalsabex.wanghuimeeting.fragment.AttendeeFragment;
import com.zalsabex.wanghuimeeting.model.SessionInfo;
import com.zalsabex.wanghuimeeting.util.StatusBarHelper;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class AttendeeActivity extends Activity implements PduHandler {
	MeetingRoomApplication app = null;
	private Intent intent = null;
	private AttendeeFragment attendeeListFragment = null;
	private ExitTimer exitTimer = null;
	/**
	 * Guarded by lock; onStop reads it to decide whether to start the exit timer.
	 */
	private boolean toastEnabled = true; // displays toast when true
	private ReentrantLock lock = new ReentrantLock();
	ExitDialog exitDialog = null;
	RelativeLayout shareOrBackLayout = null;
	TextView shareOrBackText = null;
	// 返回button
	private Button chatBackButton = null;
	/**
	 * Bound to the looper of the thread that constructs the activity, so posted messages are
	 * handled on that thread.
	 */
	AttendeeHandler handler = new AttendeeHandler(this, Looper.myLooper());

	private void setToastEnabled(boolean enabled) {
		lock.lock();
		try {
			toastEnabled = enabled;
		} finally {
			lock.unlock();
		}
	}

	private boolean getToastEnabled() {
		boolean tmpEnabled;
		lock.lock();
		try {
			tmpEnabled = toastEnabled;
		} finally {
			lock.unlock();
		}
		return tmpEnabled;
	}

	/**
	 * While exitDialog is set, further calls are ignored, so only one ExitDialog is shown.
	 */
	final void showExitCountdown(int seconds, String msg) {
		if (exitDialog == null) {
			exitDialog = new ExitDialog();
			exitDialog.show(seconds, this, app, msg, handler);
			exitDialog.scheduleTick(0L);
		}
	}

	/**
	 * Shows the message in the banner, removes the activity and its intent from the application's
	 * key-3 entries, and disables toasts so that onStop starts no exit timer before finishing.
	 */
	final void exitWithMessage(String message) {
		shareOrBackText.setText(message);
		shareOrBackLayout.setVisibility(View.VISIBLE);
		app.removeActivity(3, this);
		if (intent != null) {
			app.removeIntent(3, intent);
		}
		setToastEnabled(false);
		finish();
	}

	@Override
	public int receive(int pduID, int errorID, byte[] res) {
		return 0;
	}

	public void resetAttendeeList() {
		this.attendeeListFragment.requestTitleRefresh();
	}

	/**
	 * Sends what 137 with arg1 5 and str as obj; type is not carried into the message.
	 */
	public void postMessage(int type, String str) {
		Message msg = new Message();
		msg.arg1 = 5;
		msg.what = 137;
		msg.obj = str;
		(this.handler).sendMessage(msg);
	}

	/**
	 * Queues the removal of the attendee id; the call is ignored until onCreate has created the
	 * fragment.
	 */
	public void updateAttendeeTime(long id) {
		if (this.attendeeListFragment != null) {
			this.attendeeListFragment.enqueueRemove(id);
		}
	}

	/**
	 * Unlike addAttendee, this method and the name and list updates below assume the fragment
	 * already exists.
	 */
	public void updateAttendeeStatus(long id, int updatedSpeaker,
			short status) {
		this.attendeeListFragment.enqueueIconUpdate(id, updatedSpeaker,
				status);
	}

	public void updateAttendeeName(long id, String name) {
		this.attendeeListFragment.enqueueNameUpdate(id, name);
	}

	public void addAttendee(SessionInfo attendee) {
		System.out.println("addAttendee");
		if (this.attendeeListFragment != null) {
			this.attendeeListFragment.enqueueAttendee(attendee);
		}
	}

	/**
	 * The lock is held while the toast is shown, so a concurrent setToastEnabled waits until it is
	 * posted.
	 */
	public void showToast(String text) {
		lock.lock();
		try {
			if (toastEnabled) {
				Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
			}
		} finally {
			lock.unlock();
		}
	}

	public void setAttendeeList(ArrayList members) {

		this.attendeeListFragment.enqueueAttendees(members);
	}

	/**
	 * Sends what 133 with str as obj and no arg1.
	 */
	public void postStatusMessage(String str) {
		Message msg = new Message();
		msg.what = 133;
		msg.obj = str;
		(this.handler).sendMessage(msg);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		app = (MeetingRoomApplication) getApplication();
		app.putActivity(3, this);
		this.intent = app.getIntent(3);
		setContentView(R.layout.activity_attendee);
		// 修改标题栏颜色
		StatusBarHelper.setStatusBarColor(this, R.color.title);
		// 提示信息
		this.shareOrBackLayout = ((RelativeLayout) findViewById(R.id.rl_shareorback));
		this.shareOrBackText = ((TextView) findViewById(R.id.tv_shareorback));
		// 返回
		chatBackButton = (Button) findViewById(R.id.btn_chatback);
		chatBackButton.setOnClickListener(new AttendeeReturnClickListener(this));
		// 创建Fragment，并将其加载到Activity中
		if (attendeeListFragment == null) {
			attendeeListFragment = new AttendeeFragment();
			FragmentManager fm = this.getFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.add(R.id.ll_attendeelistfragment, attendeeListFragment,
					"attendeelist");
			transaction.commit();
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		try {
			app.removeActivity(3, this);
			if (intent != null) {
				app.removeIntent(3, intent);
			}
			LogFacade.log(2, 103, "AttendeeActivity",
					"onDestroy");
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}

	// 返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key event is still passed to super afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitWithMessage("正在返回");
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		((AttendeeListener) app.getActivity(2)).attachActivity(this);
		super.onResume();
	}

	@Override
	protected void onStart() {
		setToastEnabled(true); // 设置允许提示Toast
		// Returning to the foreground cancels any exit countdown that onStop started.
		if (this.exitTimer != null) {
			exitTimer.stopExitTimer();
			exitTimer = null;
		}
		super.onStart();
	}

	// 隐藏提示信息，启动退出计时器
	@Override
	protected void onStop() {
		shareOrBackLayout.setVisibility(View.INVISIBLE);
		// The exitTimer null check keeps at most one timer running; when exitWithMessage has
		// disabled toasts, no timer is started.
		if (getToastEnabled() && exitTimer == null) {
			exitTimer = new ExitTimer();
			exitTimer.startExitTimer(app, "attenderactivity");
			LogFacade.log(2, 103, "attendeectivity",
					"mTimerApplicationExit.runExitTimer");
		}
		super.onStop();
	}
}
