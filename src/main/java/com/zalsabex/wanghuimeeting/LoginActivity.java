/*
 * Signs the user in to a conference server and restores saved credentials. onCreate registers this
 * activity as a PduHandler on the app's ConfSession, builds the form, decrypts the saved user file
 * and may log in on its own; attemptLogin sends the login request for the single active server.
 * The reply comes back through receive as message 45002. Success saves the server and user file,
 * detaches the listener and opens MainActivity, while failure goes to LoginHandler. The listener
 * is removed in onStop and added again in onRestart, and toasts are muted by a lock-guarded flag
 * while another screen is opening.
 */
package com.zalsabex.wanghuimeeting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.base.config.EnvironmentConfig;
import com.base.config.ErrorMessages;
import com.base.crypto.Hasher;
import com.base.crypto.ByteCipher;
import com.base.surface.ProtoBuffer;
import com.ralsaren.callback.ConfSession;
import com.ralsaren.callback.PduHandler;
import com.ralsaren.callback.RoomInfo;
import com.example.wanghuimeeting.R;
import com.zalsabex.wanghuimeeting.application.MeetingRoomApplication;
import com.zalsabex.wanghuimeeting.application.ServerEntry;
import com.zalsabex.wanghuimeeting.receiver.NetworkStateReceiver;
import com.zalsabex.wanghuimeeting.util.StatusBarHelper;
import com.zalsabex.wanghuimeeting.util.StorageFiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class LoginActivity extends Activity implements View.OnClickListener, PduHandler {
	private MeetingRoomApplication app = null;
	EditText accountEdit;
	EditText passwordEdit;
	/**
	 * Auto-login flag: 1 means auto-login was saved. It comes from the first field of the user
	 * file and is checked in onCreate.
	 */
	int loginState = 0;
	String account = "";
	String password = "";
	CheckBox keepPasswordBox;
	CheckBox autoLoginBox;
	private Button loginButton;
	private Button changeServerButton;
	private ProgressBar loginProgress;
	/**
	 * Remember-password flag: onCreate sets it to 1 when the saved file carries it, and
	 * saveUserInfo writes it as the second field.
	 */
	int checkState;
	private ImageView titleIcon;
	private StorageFiles fileHelper;
	private int errorCode;
	private boolean rememberPassword;
	private NetworkStateReceiver networkReceiver;
	/**
	 * Derived in onCreate by hashing keySource, and used both to encrypt in saveUserInfo and to
	 * decrypt in loadSavedUserInfo, so both sides depend on the same derivation.
	 */
	private byte[] key;
	private String keySource = "wanghuimeeting";
	private HashMap extraMap = new HashMap();
	public boolean alive = true;
	String savedAccount = null;
	private String savedPassword = null;
	private String cachedAccount = "";
	private String cachedPassword = "";
	/**
	 * Guarded by stateLock. openIntent sets it to false and onStart sets it back to true, so
	 * results arriving while another screen is opening show no toast.
	 */
	private boolean toastEnabled = true;
	private ReentrantLock stateLock = new ReentrantLock();
	/**
	 * After attemptLogin it holds exactly one RoomInfo; receive reads index 0 to persist the
	 * server that accepted the login.
	 */
	ArrayList<RoomInfo> loginUserList = new ArrayList();
	/**
	 * receive posts failed logins here with what = 1 and the error code in arg1. The handler is
	 * created with the activity, so the work runs on that thread's looper.
	 */
	private Handler handler = new LoginHandler(this);

	/**
	 * Maps the code through ErrorMessages; like every toast here, it is dropped while toastEnabled
	 * is false.
	 */
	void showLoginResult(int errorCode) {
		showToast(ErrorMessages.getErrorMessage(errorCode));
	}

	/**
	 * Toasts are muted before launching; a null intent is ignored and leaves toasts on.
	 */
	private void openIntent(Intent intent) {
		if (intent != null) {
			setToastEnabled(false);
			startActivity(intent);
		}
	}

	private boolean isBlank(String text) {
		return (text == null) || (text.length() == 0);
	}

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private void registerNetworkReceiver() {
		IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		this.networkReceiver = new NetworkStateReceiver();
		registerReceiver(this.networkReceiver, filter);
	}

	private void unregisterNetworkReceiver() {
		unregisterReceiver(this.networkReceiver);
	}

	/**
	 * Returns silently when the app or session is absent; with no active server it opens the
	 * server switch screen instead of logging in.
	 */
	private void attemptLogin() {
		if (this.app == null)
			return;
		ConfSession session = this.app.getConferenceClient();
		if (session == null)
			return;
		ServerEntry serverEntry = this.app.getActiveServer();
		if (serverEntry != null) {
			// Cleared first so the list never holds more than the one server being tried.
			this.loginUserList.clear();
			RoomInfo roomInfo = new RoomInfo();
			roomInfo.host = serverEntry.host;
			roomInfo.port = serverEntry.port;
			roomInfo.secondPort = serverEntry.secondPort;
			this.loginUserList.add(roomInfo);
			// The empty strings and -1 fill the other login arguments. The button stays hidden
			// behind the progress bar until showLoginForm runs, which happens in onRestart.
			session.login(this.account, this.password, "", -1, "", this.loginUserList);
			this.loginButton.setVisibility(View.GONE);
			this.loginProgress.setVisibility(View.VISIBLE);
		} else {
			openServerSwitch();
		}
	}

	/**
	 * Passes a prompt text under the key "ip" to SwitchLoginServer.
	 */
	final void openServerSwitch() {
		Bundle bundle = new Bundle();
		bundle.putString("ip", "请输入服务器地址");
		Intent intent = new Intent();
		intent.setClass(this, SwitchLoginServer.class);
		intent.putExtras(bundle);
		openIntent(intent);
	}

	@Override
	public int receive(int msg, int size, byte[] data) {
		switch (msg) {
		case 45002:
			try {
				ProtoBuffer reader = new ProtoBuffer(data, size, true);
				this.errorCode = reader.readInt();
				int i = reader.readShort();
				reader.readShort();
				switch (i) {
				default:
					break;
				case 0:
					// The order matters: persist the server, save the server list and user file,
					// then remove this listener before leaving. The MainActivity intent is cached
					// in the app under slot 4 and reused on later logins.
					if (errorCode == 0) {
						if (loginUserList.size() > 0) {
							RoomInfo roomInfo = (RoomInfo) loginUserList.get(0);
							app.setServerPersistent(roomInfo.host, roomInfo.port, roomInfo.secondPort, true);
						}
						app.saveServers();
						saveUserInfo(this, account, password, checkState, loginState);
						ConfSession session = this.app.getConferenceClient();
						if (session != null)
							session.removeListener(this);
						Intent intent = app.getIntent(4);
						if (intent == null) {
							intent = new Intent(this, MainActivity.class);
							app.putIntent(4, intent);
						}
						openIntent(intent);
						// Called right after startActivity so the slide animation applies to this
						// transition.
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					} else {
						// Failure is deferred to the handler with the code in arg1 and what = 1
						// rather than handled inside the callback.
						Message message = new Message();
						message.arg1 = errorCode;
						message.what = 1;
						handler.sendMessage(message);
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
		return 0;
	}

	/**
	 * The file is /userinfo.txt under a directory named by EnvironmentConfig.getUserName(0). It is
	 * read with a single read of up to 1024 bytes, decrypted, and split into loginState, a
	 * remember flag, the account and the password. A missing file leaves every field at its
	 * default. An exception stops parsing, so fields read before it keep their new values.
	 */
	public void loadSavedUserInfo() {
		try {
			File userInfoFile = fileHelper.getFile("/userinfo.txt", "/" + EnvironmentConfig.getUserName(0));
			if (userInfoFile.exists()) {
				FileInputStream fileInputStream = new FileInputStream(userInfoFile);
				byte[] buf = new byte[1024];
				int i = fileInputStream.read(buf);
				fileInputStream.close();
				byte[] info = new byte[i];
				System.arraycopy(buf, 0, info, 0, i);
				byte[] plain = ByteCipher.decrypt(key, info, 16);
				// Example: the text "1</UserInfoSplit/>1</UserInfoSplit/>user1</UserInfoSplit/>pw"
				// gives loginState 1, rememberPassword true, savedAccount "user1" and
				// savedPassword "pw".
				String[] userInfos = new String(plain).split("</UserInfoSplit/>");
				loginState = Integer.parseInt(userInfos[0]);
				if (Integer.parseInt(userInfos[1]) == 1)
					rememberPassword = true;
				else
					rememberPassword = false;
				savedAccount = userInfos[2];
				savedPassword = userInfos[3];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showToast(String text) {
		this.stateLock.lock();
		try {
			if (this.toastEnabled)
				Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
		} finally {
			this.stateLock.unlock();
		}
	}

	public void setToastEnabled(boolean enabled) {
		this.stateLock.lock();
		try {
			this.toastEnabled = enabled;
		} finally {
			this.stateLock.unlock();
		}
	}

	/**
	 * Overwrites the user file. With keep-password checked, it writes both states, the account and
	 * the password. Otherwise it writes "0", "0", the account and "0". On reload, that "0"
	 * password is non-empty, but the remember flag is false, so the password field stays empty and
	 * auto-login stays off. Returns true only after the write and close succeed.
	 */
	public boolean saveUserInfo(Context context, String account, String password, int checkState, int loginState) {
		boolean isSuccess = false;
		try {
			File file = this.fileHelper.createFile("/userinfo.txt", "/" + EnvironmentConfig.getUserName(0));
			FileOutputStream fos = new FileOutputStream(file);// 定义文件读写流
			if (this.keepPasswordBox.isChecked()) {
				StringBuilder userinfo = new StringBuilder();
				userinfo.append(loginState).append("</UserInfoSplit/>");
				userinfo.append(checkState).append("</UserInfoSplit/>");
				userinfo.append(account).append("</UserInfoSplit/>");
				userinfo.append(password);
				byte[] userBytes = userinfo.toString().getBytes();
				fos.write(ByteCipher.encrypt(key, userBytes, 16));
			} else {
				StringBuilder userinfo = new StringBuilder();
				userinfo.append(0).append("</UserInfoSplit/>");
				userinfo.append(0).append("</UserInfoSplit/>");
				userinfo.append(account).append("</UserInfoSplit/>");
				userinfo.append(0);
				byte[] userBytes = userinfo.toString().getBytes();
				fos.write(ByteCipher.encrypt(key, userBytes, 16));
			}
			fos.close();//关闭流
			isSuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * Reverses the button and progress swap made by attemptLogin.
	 */
	public void showLoginForm() {
		this.loginButton.setVisibility(View.VISIBLE);
		this.loginProgress.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View view) {
		// Fields are re-read on every click; blank checks run before any request is sent.
		this.account = this.accountEdit.getText().toString();
		this.password = this.passwordEdit.getText().toString();
		if (isBlank(this.account))
			showToast("用户名不能为空");
		else if (isBlank(this.password))
			showToast("密码不能为空");
		else
			attemptLogin();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The activity is registered in app slot 1 and the update check starts before the session
		// check. Without a session, super.onCreate is still called, because Android requires it,
		// and then finish is called.
		this.app = ((MeetingRoomApplication) getApplication());
		this.app.putActivity(1, this);
		this.app.startUpdateCheck(1, false);
		ConfSession session = this.app.getConferenceClient();
		if (session == null) {
			super.onCreate(savedInstanceState);
			finish();
			return;
		}
		// Added before any auto-login below, so the 45002 reply reaches receive.
		session.addListener(this);
		setContentView(R.layout.activity_login);
		StatusBarHelper.setStatusBarColor(this, R.color.loginbackground);
		this.fileHelper = new StorageFiles(this);
		registerNetworkReceiver();
		// Must run before loadSavedUserInfo, which needs the key.
		this.key = new Hasher().hash(this.keySource.getBytes(), this.keySource.length()).getBytes();
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.activity_login);
		linearLayout.setBackgroundResource(R.drawable.bg_login);
		titleIcon = (ImageView) findViewById(R.id.im_logintitleicon);
		changeServerButton = (Button) findViewById(R.id.btn_changeserverip);
		// The switch value is the constant 0, so only case 0 runs and the logo_wh2007 image is
		// always used.
		switch (0) {
		case 1:
			//公共背景图	
			titleIcon.setBackgroundResource(R.drawable.logo_whpublic);
			break;
		case 0:
		case 1001:
			titleIcon.setBackgroundResource(R.drawable.logo_wh2007);
			break;
		default:
			break;
		}
		this.accountEdit = ((EditText) findViewById(R.id.et_account));
		this.passwordEdit = ((EditText) findViewById(R.id.et_password));
		Drawable accountDrawable = getResources().getDrawable(R.drawable.ic_account);
		accountDrawable.setBounds(0, 0, 40, 40);
		accountEdit.setCompoundDrawables(accountDrawable, null, null, null);
		Drawable passworddrawable = getResources().getDrawable(R.drawable.ic_password);
		passworddrawable.setBounds(0, 0, 40, 40);
		passwordEdit.setCompoundDrawables(passworddrawable, null, null, null);
		this.loginButton = ((Button) findViewById(R.id.btn_login));
		this.keepPasswordBox = ((CheckBox) findViewById(R.id.keep_password));
		this.autoLoginBox = ((CheckBox) findViewById(R.id.antulogin));
		Drawable checkbox = getResources().getDrawable(R.drawable.checkboxselector);//加载图片
		checkbox.setBounds(0, 0, 40, 40);// 设置图片宽、高
		keepPasswordBox.setCompoundDrawables(checkbox, null, null, null);
		Drawable checkbox1 = getResources().getDrawable(R.drawable.checkboxselector);//加载图片
		checkbox1.setBounds(0, 0, 40, 40);// 设置图片宽、高
		autoLoginBox.setCompoundDrawables(checkbox1, null, null, null);
		this.loginProgress = ((ProgressBar) findViewById(R.id.loginProgress));
		loadSavedUserInfo();
		// 如果获取到的用户名和密码都不为空
		if ((this.savedAccount != null) && (!this.savedAccount.isEmpty())
				&& (this.savedPassword != null) && (!this.savedPassword.isEmpty())) {
			this.accountEdit.setText(this.savedAccount);
			if (this.rememberPassword) {
				this.checkState = 1;
				this.keepPasswordBox.setChecked(true);
				this.passwordEdit.setText(this.savedPassword);
				this.account = this.savedAccount;
				this.password = this.savedPassword;
			}
		}
		// Auto-login needs both the saved auto-login state 1 and the remember flag having set
		// checkState to 1. It repeats onClick's blank checks.
		if (this.loginState == 1) {
			this.autoLoginBox.setChecked(true);
			if (this.checkState == 1) {
				this.account = this.accountEdit.getText().toString();
				this.password = this.passwordEdit.getText().toString();
				if (isBlank(this.account))
					showToast("用户名不能为空");
				else if (isBlank(this.password))
					showToast("密码不能为空");
				else
					attemptLogin();
			}
		}
		// Listeners are attached only after the setChecked calls above, so those restores do not
		// trigger RememberPasswordListener or AutoLoginClickListener.
		this.autoLoginBox.setOnClickListener(new AutoLoginClickListener(this));
		this.keepPasswordBox.setOnCheckedChangeListener(new RememberPasswordListener(this));
		this.accountEdit.addTextChangedListener(new AccountTextWatcher(this));
		this.loginButton.setOnClickListener(this);
		this.changeServerButton.setOnClickListener(new ChangeServerClickListener(this));
		super.onCreate(savedInstanceState);
	}

	/**
	 * The try also covers the early-finish case from onCreate, where no receiver was registered
	 * and unregisterReceiver throws. In that case the exception is printed and removeActivity is
	 * skipped.
	 */
	protected void onDestroy() {
		try {
			unregisterNetworkReceiver();
			this.alive = false;
			this.app.removeActivity(1, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Caches the typed text for onRestart and hands both states to the app, where onRestart reads
	 * them back.
	 */
	protected void onPause() {
		if ((this.accountEdit.getText() != null)
				&& (!this.accountEdit.getText().equals("")))
			this.cachedAccount = this.accountEdit.getText().toString();
		if ((this.passwordEdit.getText() != null)
				&& (!this.passwordEdit.getText().equals("")))
			this.cachedPassword = this.passwordEdit.getText().toString();
		if (this.app != null) {
			this.app.setLoginStates(this.checkState, this.loginState);
			System.out.println("mCheckState:" + this.checkState + "mLoginState:" + this.loginState);
		}
		super.onPause();
	}

	/**
	 * Restores the cached text once and then clears the cache. From the app states, states[1] == 1
	 * checks keep-password and clicks auto-login, states[1] == 0 unchecks auto-login and sets
	 * keep-password from states[0], and any other value leaves the boxes unchanged.
	 */
	protected void onRestart() {
		if (!this.cachedAccount.isEmpty()) {
			this.accountEdit.setText(this.cachedAccount);
			this.cachedAccount = "";
		}
		if (!this.cachedPassword.isEmpty()) {
			this.passwordEdit.setText(this.cachedPassword);
			this.cachedPassword = "";
		}
		if (this.app != null) {
			int[] states = this.app.getLoginStates();
			if (states[1] == 1) {
				this.keepPasswordBox.setChecked(true);
				if (!this.autoLoginBox.isChecked()) {
					// performClick is used instead of setChecked so the click toggles the box and
					// AutoLoginClickListener runs.
					this.autoLoginBox.performClick();
				}
			} else if (states[1] == 0) {
				this.autoLoginBox.setChecked(false);
				if (states[0] == 1) {
					this.keepPasswordBox.setChecked(true);
				} else if (states[0] == 0) {
					this.keepPasswordBox.setChecked(false);
				}
			}
		}
		// Re-adds the listener that onStop removed, and showLoginForm clears a progress bar left
		// showing by an earlier attempt.
		ConfSession session = this.app.getConferenceClient();
		if (session != null)
			session.addListener(this);
		showLoginForm();
		super.onRestart();
	}

	/**
	 * Re-enables toasts muted by openIntent; each start without an active server redirects to the
	 * server switch screen.
	 */
	protected void onStart() {
		setToastEnabled(true);
		ServerEntry serverEntry = this.app.getActiveServer();
		if (serverEntry == null)
			openServerSwitch();
		super.onStart();
	}

	/**
	 * Detaches from the session so replies that arrive while the screen is hidden are not handled
	 * here.
	 */
	protected void onStop() {
		ConfSession session = this.app.getConferenceClient();
		if (session != null) {
			session.removeListener(this);
		}
		super.onStop();
	}
}
