/*
 * Shows a prompt that cannot be closed by touching outside it, sized to the screen, and drives an
 * exit countdown through a Handler supplied by the caller. show builds the views on the first call
 * and stores the prompt, start count and handler. updateCountdown writes the prompt with the
 * current count and then decrements it. scheduleTick posts message 3 to the handler while the
 * count is not below zero. The confirm button dismisses the dialog and posts message 3 at once.
 */
package com.zalsabex.wanghuimeeting.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.wanghuimeeting.R;

public class ExitDialog {
	AlertDialog dialog = null;
	private TextView tv_message = null;
	private MeetingRoomApplication mApp = null;
	private String sPrompt = null;
	private int iCountdown = 5;
	/**
	 * Package-private so DismissClickListener can post to it; each call to show replaces it.
	 */
	Handler handler = null;
	
	public int getSecondsLeft() {
		return iCountdown;
	}
	
	/**
	 * Views are built only on the first call. Later calls replace the prompt, count and handler
	 * and show the existing dialog again. context must be an Activity, since it is cast to one to read
	 * the display size.
	 */
	public void show(int iSeconds, Context context, MeetingRoomApplication app, String prompt, Handler handler_) {
		sPrompt = prompt;
		mApp = app;
		iCountdown = iSeconds;
		handler = handler_;
		// tv_message is bound only inside this branch, so updateCountdown needs a prior show.
		if (this.dialog == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout layout = (LinearLayout) inflater.inflate(
					R.layout.dialog_editpassword, null);

			this.dialog = new AlertDialog.Builder(context).create();
			this.dialog.setCanceledOnTouchOutside(false);
			this.dialog.setView(layout);
			this.dialog.show();

			Window window = dialog.getWindow();
			WindowManager.LayoutParams lParams = window.getAttributes();
			window.setGravity(Gravity.CENTER);
			Display d = ((Activity) context).getWindowManager()
					.getDefaultDisplay(); // 获取屏幕宽、高用
			// Example: a 1080x1920 display gives a 972x576 dialog.
			lParams.width = (int) (d.getWidth() * 0.9); // 宽度为屏幕的90%;
			lParams.height = (int) (d.getHeight() * 0.3); // 高度为屏幕的30%;
			window.setAttributes(lParams);
			window.setContentView(R.layout.dialog_editpassword);

			EditText et_roompasswd = (EditText) dialog
					.findViewById(R.id.et_roompassword);
			TextView tv_edittitle = (TextView) window
					.findViewById(R.id.tv_edittitle);
			tv_edittitle.setText("退出");
			LinearLayout ll_password = (LinearLayout) window
					.findViewById(R.id.ll_password);
			// The password-entry layout is reused: hiding the password row and cancel button
			// leaves only the message and confirm button.
			ll_password.setVisibility(View.GONE);

			if (tv_message == null) {
				tv_message = (TextView) window.findViewById(R.id.tv_message);
				tv_message.setPadding(12, 12, 12, 12);
				tv_message.setTextSize(16);
			}

			Button btn_input = (Button) window
					.findViewById(R.id.btn_roomdialogcommit);
			Button btn_cancel = (Button) window
					.findViewById(R.id.btn_roomdialogcancle);
			btn_cancel.setVisibility(View.GONE);
			btn_input.setOnClickListener(new DismissClickListener(this));
		} else {
			this.dialog.show();
		}

	}

	public void scheduleTick(long delayMS) {
		// Posts only while the count is 0 or more, so no tick follows once updateCountdown has
		// shown 0 and decremented to -1.
		if (iCountdown > -1) {
			handler.sendEmptyMessageDelayed(3, delayMS);
		}
	}

	public void updateCountdown() {
		// The count is shown before it is decremented, so getSecondsLeft then returns one less
		// than the number on screen.
		String message = String
				.format("%s,%d秒后退出", sPrompt, iCountdown);
		tv_message.setText(message);
		iCountdown--;
	}

	public void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
