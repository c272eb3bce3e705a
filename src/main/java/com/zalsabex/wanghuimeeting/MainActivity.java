/*
 * Home screen after login, which greets the user, wires a logout button and hosts a
 * RoomListFragment. It registers in the app under slot 4 and keeps the intent stored there. Two
 * lock-guarded flags, exiting and foreground, decide whether going to the background starts an
 * ExitTimer: onStop starts one, onStart cancels it, and exitApp sets the flags so that leaving
 * through back starts no timer.
 */
package com.zalsabex.wanghuimeeting;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.base.surface.LogFacade;
import com.ralsaren.callback.ConfSession;
import com.example.wanghuimeeting.R;
import com.zalsabex.wanghuimeeting.application.ExitTimer;
import com.zalsabex.wanghuimeeting.application.MeetingRoomApplication;
import com.zalsabex.wanghuimeeting.fragment.RoomListFragment;
import com.zalsabex.wanghuimeeting.util.StatusBarHelper;

import java.util.concurrent.locks.ReentrantLock;

public class MainActivity extends Activity {
	private RoomListFragment roomListFragment;
	private MeetingRoomApplication app = null;
	/**
	 * Non-null only from an onStop that started the timer until the next onStart stops it.
	 */
	private ExitTimer exitTimer = null;
	/**
	 * The intent stored in the app under slot 4, fetched in onCreate and removed again on destroy.
	 */
	private Intent pendingIntent = null;
	private ReentrantLock stateLock = new ReentrantLock();
	private boolean exiting = false;
	private boolean foreground = true;
	private ReentrantLock foregroundLock = new ReentrantLock();

	private void initViews() {
		Button backButton = (Button) findViewById(R.id.btn_back);
		TextView tv_friendlyname = (TextView) findViewById(R.id.tv_friendlyname);
		ConfSession session = this.app.getConferenceClient();
		if (session != null) {
			String friendlyname = session.getOwnName();
			if (friendlyname != null) {
				// Names longer than six characters are cut to six and shown smaller with "..."
				// appended; for example "ABCDEFGH" becomes "欢迎,ABCDEF..." at 12sp.
				if (friendlyname.length() > 6) {
					friendlyname = friendlyname.substring(0, 6);
					tv_friendlyname.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
					tv_friendlyname.setText("欢迎," + friendlyname + "...");
				} else {
					tv_friendlyname.setText("欢迎," + friendlyname);
				}
			}
		}
		backButton.setOnClickListener(new LogoutClickListener(this));
		roomListFragment = new RoomListFragment();
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		transaction.add(R.id.ll_roomlist, roomListFragment);
		transaction.commit();
	}

	/**
	 * Closes the session's connections, drops its app registration and intent, and sets exiting
	 * and clears foreground before finish. As a result, the following onStop starts no exit timer
	 * and later toasts are dropped.
	 */
	final void exitApp() {
		ConfSession session = this.app.getConferenceClient();
		if (session != null) {
			session.closeConnections();
		}
		this.app.removeActivity(3, this);
		if (this.pendingIntent != null) {
			this.app.removeIntent(3,
					pendingIntent);
		}
		setExiting(true);
		setForeground(false);
		finish();
	}

	private boolean isExiting() {
		this.stateLock.lock();
		try {
			return this.exiting;
		} finally {
			this.stateLock.unlock();
		}
	}

	/**
	 * Toasts only while the foreground flag is set.
	 */
	public void showToast(String text) {
		this.foregroundLock.lock();
		try {
			if (this.foreground)
				Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
		} finally {
			this.foregroundLock.unlock();
		}
	}

	public void setForeground(boolean foreground) {
		this.foregroundLock.lock();
		try {
			this.foreground = foreground;
		} finally {
			this.foregroundLock.unlock();
		}
	}

	public boolean isForeground() {
		this.foregroundLock.lock();
		try {
			return this.foreground;
		} finally {
			this.foregroundLock.unlock();
		}
	}

	public void setExiting(boolean exiting) {
		this.stateLock.lock();
		try {
			this.exiting = exiting;
		} finally {
			this.stateLock.unlock();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.app = ((MeetingRoomApplication) getApplication());
		this.app.putActivity(4, this);
		this.pendingIntent = this.app
				.getIntent(4);
		setContentView(R.layout.activity_assembled);
		StatusBarHelper.setStatusBarColor(this, R.color.title);
		initViews();
	}

	protected void onDestroy() {
		try {
			this.app.removeActivity(4, this);
			if (this.pendingIntent != null) {
				this.app.removeIntent(4,
						this.pendingIntent);
			}
			LogFacade
					.log(2, 103, "menuactivity", "onDestroy");
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back runs exitApp before the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			exitApp();
		return super.onKeyDown(keyCode, event);
	}

	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Clears both flags and stops any pending exit timer when the screen becomes visible again.
	 */
	protected void onStart() {
		setExiting(false);
		setForeground(true);
		if (this.exitTimer != null) {
			this.exitTimer.stopExitTimer();
			this.exitTimer = null;
		}
		super.onStart();
	}

	protected void onStop() {
		// The timer starts only when not exiting, still flagged foreground, and no timer exists
		// yet, so repeated stops never start a second one.
		if ((!isExiting()) && (isForeground())
				&& (this.exitTimer == null)) {
			this.exitTimer = new ExitTimer();
			this.exitTimer.startExitTimer(this.app, "mainactivity");
			LogFacade.log(2, 103, "mainctivity",
					"mTimerApplicationExit.runExitTimer");
		}
		super.onStop();
	}
}
