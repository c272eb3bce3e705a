/*
 * Drives the in-app update. start() launches an UpdateCheckTask thread that builds URLs from the
 * configured hosts and downloads appinfo.txt to learn the remote version code. If that version is
 * newer than the installed one, the thread downloads the APK, recording in apkinfo.txt which
 * version the file belongs to. The worker never touches views: it posts messages to UpdateHandler,
 * which calls the show* methods on the handler's thread. A ReentrantLock guards cancelled and
 * downloadThread, which downloadFile polls on each block so it can stop early. Installing first
 * compares the APK's signatures with the installed package's before the system installer is
 * launched.
 */
package com.zalsabex.wanghuimeeting.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Patterns;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.base.config.EnvironmentConfig;
import com.base.surface.DeviceUtil;
import com.example.wanghuimeeting.R;
import com.zalsabex.wanghuimeeting.application.MeetingRoomApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateManager {
	/**以下是函数返回值**/
	/**成功**/
	private static final int SUCCESS = 0;
	/**未知错误**/
	private static final int RETURN_UNKNOWN_ERROR = -5536;
	/**取消操作**/
	private static final int RETURN_USER_CANCELED = -4514;	
	/**找不到远程文件**/
	private static final int RETURN_NOFOUND_REMART_FILE = -4515;	
	/**本地文件比远程文件大**/
	private static final int RETURN_LOCAL_BIGGER_THAN_REMOTE = -5510;	
	
	/**以下是Handler的消息类型**/
	/**显示进度条对话框**/
	static final int HANDLER_UPDATE_SHOWDIALOG = 1;	
	/**显示安装对话框**/
	static final int  HANDLER_UPDATE_SHOWDIALOG_INSTALL= 2;	
	/**设置进度条对话框进度**/
	static final int  HANDLER_UPDATE_SETPROGRESS= 3;	
	/**弹出提示信息**/
	static final int  HANDLER_UPDATE_MESSAGE= 4;	
		
	/**全局的Application对象**/
	private MeetingRoomApplication application = null;
	/**
	 * The worker that is allowed to keep downloading. isCancelled compares it with
	 * Thread.currentThread(), so clearing or replacing it stops the running worker at its next
	 * block. It is only cleared by cancel().
	 */
	private Thread downloadThread = null;
	/**
	 * Key passed to application.getActivity to find the Activity that hosts the dialogs and starts
	 * the installer; it is set by configure.
	 */
	private int activityId = 0;	
	/**
	 * When false, sendProgress, sendResultMessage and the progress-dialog step in downloadApk post
	 * nothing, but the install prompt message is still sent.
	 */
	private boolean notifyEnabled = false;
	private boolean cancelled = false;
	
	/**
	 * Guards cancelled and downloadThread, which are shared between the caller's thread and the
	 * worker.
	 */
	private ReentrantLock lock = new ReentrantLock();
	
	/**
	 * Version code parsed from appinfo.txt, where -1 means not read. It is written into
	 * apkinfo.txt and compared with it in getLocalApkSize.
	 */
	int remoteVersion = -1;
	
	private String secondaryVersion = "";
	
	/**
	 * Widgets of the current progress dialog, set by showProgressDialog. UpdateHandler null-checks
	 * them because progress can arrive when no dialog was opened, for example when notifications
	 * are off or no Activity was found.
	 */
	ProgressBar progressBar = null;
	AlertDialog progressDialog = null;	
	TextView progressText = null;
	
	/**
	 * Filled by loadUrls in host order and tried in that order, so the first host that answers
	 * wins. Each valid host adds one entry to both lists.
	 */
	private ArrayList appInfoUrls = new ArrayList();
	private ArrayList apkUrls = new ArrayList();
	/**
	 * Local paths set by loadUrls. They are empty until it runs, so downloadAppInfo and
	 * downloadApk depend on loadUrls running first.
	 */
	private String apkPath = "";
	private String apkInfoPath = "";
	private String appInfoPath = "";
	
	/**
	 * Handler() binds to the Looper of the constructing thread, so this object must be created on
	 * a thread with a Looper, normally the main thread where the dialogs are built.
	 */
	Handler handler = new UpdateHandler(this);	
	
	public UpdateManager(MeetingRoomApplication application){
		this.application = application;
	}
	
	/**
	 * The worker is not interrupted: it sees isCancelled() true after its next block read and
	 * returns RETURN_USER_CANCELED. Clearing downloadThread also lets the next start() launch a
	 * new worker.
	 */
	public void cancel() {
		lock.lock();
		try{
			cancelled = true;
			if (downloadThread != null) {
				downloadThread = null;
			}
		}finally{
			lock.unlock();
		}
	}
	
	/**
	 * Call before start(): activityId picks the host Activity and notifyEnabled turns the progress
	 * and result messages on.
	 */
	public void configure(int activityId, boolean notifyEnabled) {
		this.activityId = activityId;		
		this.notifyEnabled = notifyEnabled;
	}	
	
	/**
	 * Does nothing while a worker reference is held. Because only cancel() clears that reference,
	 * a finished check leaves start() as a no-op until cancel() is called.
	 */
	public void start() {
		try {
			lock.lock();
			try{
				if (downloadThread != null) {
					return;
				}
				cancelled = false;
				downloadThread = new Thread(new UpdateCheckTask(this));
				downloadThread.start();				
			}finally{
				lock.unlock();
			}		
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	final void loadUrls() {
		String serverHost = EnvironmentConfig.getServerHost(0);

		if (serverHost != null && !serverHost.isEmpty()) {
			String[] serverHostElements = serverHost.split(";");
			
			for (int i = 0; i < serverHostElements.length; i++) {
				serverHost = serverHostElements[i].trim();
				
				if (serverHost != null && !serverHost.isEmpty()) {		
					Pattern p = Patterns.WEB_URL;
					Matcher m = p.matcher(serverHost);
					
					if (m.matches()) {
			    		String url = String.format("%s", serverHost); 
				    	                		    	   
					    // contains() rather than startsWith(), so any entry that already holds
					    // either scheme anywhere is left unchanged.
					    if (false == serverHost.contains("http://") && false == serverHost.contains("https://")) {
					    	String prefix = "http://"; 
					    	url = prefix + url;
					    }	
					    					    
					    if (url.charAt(url.length() - 1) != '/') {
					    	url += "/";
					    }
					    
					    apkUrls.add(String.format("%s%s%s/%s", url, "soft/android/download/",
								EnvironmentConfig.getPassword(0), EnvironmentConfig.getApkName(0)));

		            	appInfoUrls.add(String.format("%s%s%s/%s", url, "soft/android/update/",
		            			EnvironmentConfig.getPassword(0), "appinfo.txt"));
					}
				}
			}
		}   

    	// Paths are built even when no host was valid: the APK and apkinfo.txt go in the user's
    	// update folder, and appinfo.txt goes in update/temp.
    	apkPath = DeviceUtil.buildPath(EnvironmentConfig.getUserName(0) + "/update", EnvironmentConfig.getApkName(0));
		apkInfoPath = DeviceUtil.buildPath(EnvironmentConfig.getUserName(0) + "/update", "apkinfo.txt");
		appInfoPath = DeviceUtil.buildPath(EnvironmentConfig.getUserName(0) + "/update/temp", "appinfo.txt");
        
	}	
	
	/**
	 * Recreates an empty temp appinfo.txt, then tries each info URL in order. A failed download,
	 * or text without both tags, moves on to the next URL, while empty text stops the search. For
	 * example, <split version>12</split version><split version>1.2.0</split version> sets
	 * remoteVersion 12 and secondaryVersion 1.2.0 and returns true.
	 */
	final boolean downloadAppInfo(){
		try {
			File file = new File(appInfoPath);
			
			if (file.exists()) {
				file.delete();
			}
			
			DeviceUtil.createDir(appInfoPath.substring(0, appInfoPath.lastIndexOf('/')));			
			file.createNewFile();

			for (int i = 0; i < appInfoUrls.size(); i++) {
				String url = (String)appInfoUrls.get(i);
				// Starts at offset 0 of the freshly created file; remote length -1 skips the size
				// guard, and no progress is reported.
				int result = downloadFile(url, file, null, 0, -1, false, true);				
				
				if (result == SUCCESS) {
					byte[] buffer = new byte[1024];
					String text = "";
					FileInputStream inputStream = new FileInputStream(file);
					int read;
					
					while((read = inputStream.read(buffer)) > 0) {
						text += new String(buffer, 0, read);
					}
					inputStream.close();
				
					if (text == null || text.isEmpty()) {
						break;
					}
					
					if (text.contains("<split version>") && text.contains("</split version>")) {
						String SPLIT_VERSION_END = "</split version>";

						int start = text.indexOf("<split version>");
						int end = text.indexOf("</split version>", start + "<split version>".length());
						
						if (start >= 0 && end > start) {
							// Non-numeric text between the tags makes Integer.valueOf throw, and
							// the outer catch then returns false.
							remoteVersion = Integer.valueOf(text.substring(start + "<split version>".length(), end));
						}
						
						// A second pair of tags is searched only after the first closing tag; if
						// there is none, start is -1 and secondaryVersion keeps its value.
						start = text.indexOf("<split version>", end + SPLIT_VERSION_END.length());
						end = text.indexOf("</split version>", start);
						
						if (start > 0 && end > start) {
							secondaryVersion = text.substring(start + "<split version>".length(), end);
						}		
						
						if (remoteVersion != -1) {
							return true;
						}
						
						break;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * getLocalApkSize gives the stored APK's length only if apkinfo.txt names the current
	 * remoteVersion. Otherwise (0 or -1) both files are deleted. Each URL is then probed for its
	 * length: a match with a non-empty local file returns true, -1 tries the next URL, and 0
	 * returns false.
	 */
	final boolean downloadApk(){
		try {
			File apkInfo = new File(apkInfoPath);
			
			if (apkInfo == null) {
				return false;
			}
			
			File apk = new File(apkPath);			
			
			if (apk == null) {
				return false;
			}
			
			long apkSize = getLocalApkSize();			
			
			if (apkSize == 0 || apkSize == -1) {
				if (apkInfo.exists()) {
					apkInfo.delete();
				}
				
				if (apk.exists()) {
					apk.delete();
				}
			}
			
			if (!apkInfo.exists()) {
				DeviceUtil.createDir(apkInfoPath.substring(0, apkInfoPath.lastIndexOf('/')));					
				apkInfo.createNewFile();
			}
			
			if (!apk.exists()) {
				DeviceUtil.createDir(apkPath.substring(0, apkPath.lastIndexOf('/')));					
				apk.createNewFile();
			}
			
			for (int i = 0; i < apkUrls.size(); i++) {
				String url = (String)apkUrls.get(i);
				long contentLength = getContentLength(url);
				
				// For example, a local file of 5,000,000 bytes and a server length of 5,000,000
				// count as already downloaded, so no transfer happens.
				if (apkSize > 0 && apkSize == contentLength) {
					return true;
				}
				
				if (-1 == contentLength) {
					continue;
				}
			
				if (0 == contentLength) {
					return false;
				}
				
				// The file is recreated empty here, so localLength below is 0 and the transfer
				// starts from the first byte.
				if (apk.exists()) {				
					apk.delete();
					apk.createNewFile();					
				}				
				
				long localLength = apk.length();				
				
				// The progress dialog opens with the remote length as its maximum, before the
				// first progress message.
				if (notifyEnabled) {
					handler.obtainMessage(HANDLER_UPDATE_SHOWDIALOG, (int) contentLength, 0).sendToTarget();
				}
				// A 404 on this host moves on to the next URL; any other result, including
				// cancellation, ends the loop with success or failure.
				int result = downloadFile(url, apk, apkInfo, localLength, contentLength, true, false);				
			
				if (result == RETURN_NOFOUND_REMART_FILE) {
					continue;
				} else {
					return result == SUCCESS;
				}
			}			
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
		
		return false;
	}
	
	/**
	 * arg1 carries the total bytes written so far, which the handler uses as the progress-bar
	 * position.
	 */
	private void sendProgress(int length) {
		if (notifyEnabled) {
			Message msg = new Message();
			msg.arg1 = length;
			msg.what = HANDLER_UPDATE_SETPROGRESS;
			handler.sendMessage(msg);
		}
	}
	
	private boolean isCancelled() {
		lock.lock();
		try{
			// A thread that start() has replaced counts as cancelled too.
			return cancelled || downloadThread != Thread.currentThread();
		}finally{			
			lock.unlock();
		}
	}
	
	/**
	 * Runs on the InstallClickListener's worker thread. A missing file does nothing, and an APK
	 * whose package name or signatures differ from the installed app's is deleted. Otherwise the
	 * installer is started through an ACTION_VIEW intent with the package-archive MIME type.
	 */
	final void installApk() {		
		File file = new File(apkPath);
		
		if (!file.exists()) {
			return ;
		}		
		
		if (!matchesInstalledSignature(file)) {
			file.delete();
			return ;
		}
		
		Intent intent = new Intent(Intent.ACTION_VIEW);                              
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);                              
		intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
		
		Activity activity = application.getActivity(this.activityId);
		activity.startActivity(intent);  	
	}
	
	/**
	 * Runs on the handler's thread and does nothing without an Activity. It reuses the password
	 * dialog layout with the password row hidden. The dialog is shown first, then sized to 90% by
	 * 30% of the display (a 1280x800 display gives 1152x240) before its content is set.
	 */
	final void showInstallDialog() {
		Activity context = application.getActivity(this.activityId);
		
		if (context == null) {
			return;
		}
				 
      	LayoutInflater factory = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
      	LinearLayout loginView = (LinearLayout)factory.inflate(R.layout.dialog_editpassword, null);
      	AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setCanceledOnTouchOutside(false); 
		dialog.setView(loginView);
      	dialog.show();    	 	
		
		Window window = dialog.getWindow();
		LayoutParams lp = window.getAttributes();		
		window.setGravity(Gravity.CENTER);					
		Display display = ((WindowManager)((MeetingRoomApplication)
				application).getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 		
		
		lp.width = (int)(display.getWidth() * 0.9);
		lp.height = (int)(display.getHeight() * 0.3);

		window.setAttributes(lp); 
		
		window.setContentView(R.layout.dialog_editpassword);		
		EditText roomPassword = (EditText) dialog.findViewById(R.id.et_roompassword);			

		TextView title = (TextView) window.findViewById(R.id.tv_edittitle);
		title.setText("\u5b89\u88c5\u65b0\u7248\u672c");
		
		LinearLayout llPassword = (LinearLayout) window.findViewById(R.id.ll_password);	
		llPassword.setVisibility(View.GONE);
		
		TextView messageText = (TextView) window.findViewById(R.id.tv_message);			
		messageText.setText("\u662f\u5426\u5b89\u88c5\u65b0\u7248\u672c?");
		
		Button commit = (Button) window.findViewById(R.id.btn_roomdialogcommit);
		commit.setText("\u5b89\u88c5");
		
		Button cancle = (Button) window.findViewById(R.id.btn_roomdialogcancle);
		commit.setOnClickListener(new InstallClickListener(this, dialog));
		cancle.setOnClickListener(new CancelClickListener(this, dialog));
	}
	
	/**
	 * length is the remote content length from downloadApk, and the bar keeps its default maximum
	 * when it is zero or negative. The widgets are kept in fields so that UpdateHandler can update
	 * them later.
	 */
	final void showProgressDialog(int length) {
		Activity context = application.getActivity(this.activityId);
		
		if (context == null) {
			return;
		}
			
		LayoutInflater factory = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
      	LinearLayout loginView = (LinearLayout)factory.inflate(R.layout.dialog_updateprogress, null);   
		progressDialog = new AlertDialog.Builder(context).create();
		progressDialog.setCanceledOnTouchOutside(false); 
		progressDialog.setView(loginView);
      	progressDialog.show();    	 	
		
		Window window = progressDialog.getWindow();
		LayoutParams lp = window.getAttributes();			
		window.setGravity(Gravity.CENTER);		
		
		Display display = context.getWindowManager().getDefaultDisplay(); 		
		
		lp.width = (int)(display.getWidth() * 0.9);
		lp.height = (int)(display.getHeight() * 0.3);

		window.setAttributes(lp);   
		
		window.setContentView(R.layout.dialog_updateprogress);

		TextView title = (TextView) window.findViewById(R.id.tv_progresstitle);	
		progressText = (TextView) window.findViewById(R.id.tv_progress);	
		title.setText("\u5f53\u524d\u4e0b\u8f7d\u8fdb\u5ea6");

		progressBar = (ProgressBar) window.findViewById(R.id.pb_download);					
	
		if (length > 0) {
			progressBar.setMax(length);	
		}
	}
	
	/**
	 * Same layout and sizing as the install dialog; only the confirm button gets a listener, which
	 * dismisses the dialog.
	 */
	void showMessage(String str) {
		Activity context = application.getActivity(this.activityId);
		
		if (context == null) {
			return;
		}
				 
      	LayoutInflater factory = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
      	LinearLayout loginView = (LinearLayout)factory.inflate(R.layout.dialog_editpassword, null);
      	AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setCanceledOnTouchOutside(false); 
		dialog.setView(loginView);
      	dialog.show();    	 	
		
		Window window = dialog.getWindow();
		LayoutParams lp = window.getAttributes();			
		window.setGravity(Gravity.CENTER);	
	
		Display display = ((WindowManager)((MeetingRoomApplication)
				application).getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 		
		lp.width = (int)(display.getWidth() * 0.9);
		lp.height = (int)(display.getHeight() * 0.3);

		window.setAttributes(lp);
		
		window.setContentView(R.layout.dialog_editpassword);		
		EditText roomPassword = (EditText) dialog.findViewById(R.id.et_roompassword);			

		TextView title = (TextView) window.findViewById(R.id.tv_edittitle);
		title.setText("\u66f4\u65b0");
		
		LinearLayout llPassword = (LinearLayout) window.findViewById(R.id.ll_password);	
		llPassword.setVisibility(View.GONE);
		
		TextView messageText = (TextView) window.findViewById(R.id.tv_message);			
		messageText.setText(str);
		
		Button commit = (Button) window.findViewById(R.id.btn_roomdialogcommit);
		commit.setText("\u786e\u5b9a");
			
		commit.setOnClickListener(new DismissClickListener(this, dialog));
	}
	
	/**
	 * Sends a full GET and returns the entity's length on status 200. That length is -1 when the
	 * server sends none, and a non-200 status or an exception also gives -1. Shutting down the
	 * connection manager releases the connection without reading the body.
	 */
	private long getContentLength(String url) {
		HttpClient client = new DefaultHttpClient();
		try {
			HttpGet get = new HttpGet(url);	
			HttpResponse response = client.execute(get);
			
			if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
				return response.getEntity().getContentLength();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		
		return -1;
	}
	
	private HttpURLConnection openConnection(String uri) {
		HttpURLConnection connection = null;
		
		try {
			URL url = new URL(uri);

			if (uri == null) {
				return null;
			}

			String path = url.getFile();

			if (path == null || path.isEmpty()) {
				return null;
			}

			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(2000);
			connection.setReadTimeout(2000);
		} catch (Exception ex) {
			ex.printStackTrace();
			connection = null;
		}
		
		return connection;
	}
	
	/**
	 * Both signature arrays are compared as sets, so order and duplicates don't matter. A missing
	 * archive, an empty signature list, a different package name or any exception gives false.
	 */
	private boolean matchesInstalledSignature(File apk) {
		try {
			PackageManager pm = application.getPackageManager();
			String packageName = application.getPackageName();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !packageName.equals(archive.packageName)) {
				return false;
			}
			
			PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			
			if (installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Returns -1 if the package lookup fails, so needsUpdate then treats any remote version of 0
	 * or above as newer.
	 */
	private int getVersionCode() {
		int versionCode = -1;
		
		try {
			PackageInfo pi = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException ex) {
			ex.printStackTrace();
		}
		
		return versionCode;		
	}
	
	/**
	 * apkinfo.txt holds the remote version the APK was fetched for and is written after the first
	 * block. Returns the APK's length only when that number equals remoteVersion and the APK
	 * exists; otherwise it returns -1, including for unreadable or non-numeric contents.
	 */
	private long getLocalApkSize() {
		try {
			File infoFile = new File(apkInfoPath);
			
			if (infoFile.exists()) {
				FileInputStream str = new FileInputStream(infoFile);
				byte[] buffer = new byte[str.available()];
				str.read(buffer);
				str.close();
				
				String text = new String(buffer);					
				text = text.trim();
				
				if (text != null && !text.isEmpty()) {
					int remoteVersion = Integer.valueOf(text);
					
					if (remoteVersion == this.remoteVersion) {
						File apkFile = new File(apkPath);
						
						if (apkFile.exists()) {
							return apkFile.length();
						}
					}
				}					
			}		
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return -1;
	}
	
	/**
	 * For example, installed 10 and remote 12 gives true, while remote -1 always gives false.
	 */
	boolean needsUpdate(int version) {
		return getVersionCode() < version && -1 != version;		
	}
	
	/**
	 * The handler cancels any open progress dialog before showing this text.
	 */
	final void sendResultMessage(String result) {
		if (notifyEnabled) {
			Message msg = new Message();
			msg.what = HANDLER_UPDATE_MESSAGE;
			msg.obj = result;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Streams uri into targetFile from byte offset localLength and returns SUCCESS or a negative
	 * code. When both lengths are known and the remote one is smaller, it returns early without
	 * connecting. A 404 gives RETURN_NOFOUND_REMART_FILE so that callers can try the next host; a
	 * null connection or any exception gives RETURN_UNKNOWN_ERROR.
	 */
	private int downloadFile(String uri, File targetFile, File versionFile, 
			long localLength, long remoteContentLength, boolean setProgressBar, boolean addNew) {		
		InputStream is = null;
		HttpURLConnection connection = null;
		RandomAccessFile file = null;
		
		if (localLength != -1 && remoteContentLength != -1 && remoteContentLength < localLength) {
			return RETURN_LOCAL_BIGGER_THAN_REMOTE;
		}
		
		try {			
			connection = openConnection(uri);
							
			if (connection == null) {
				return RETURN_UNKNOWN_ERROR;		
			}
	
			connection.setRequestMethod("GET");
		
			if (HttpURLConnection.HTTP_NOT_FOUND == connection.getResponseCode()) {
				return 	RETURN_NOFOUND_REMART_FILE;
			}
		
			is = connection.getInputStream();
			// The already-held bytes are skipped on the response stream; no range is requested, so
			// the server sends the whole file and the first localLength bytes are dropped.
			is.skip(localLength);			
			
			if (is == null) {
				return RETURN_UNKNOWN_ERROR;				
			}

			file = new RandomAccessFile(targetFile, "rw");
			
			if (file == null) {			
				return RETURN_UNKNOWN_ERROR;				
			}			

			// Writing resumes at localLength, matching the skip, so bytes already in the file are
			// kept.
			file.seek(localLength);
		
			byte[] buffer = new byte[1024];		
			int len;			
			int index = 0;
			
			while ((len = is.read(buffer, 0, 1024)) > 0) {
				 // Checked after each read, so a cancel takes effect within one block or one read
				 // timeout.
				 if (isCancelled()) {
					return RETURN_USER_CANCELED;
				 }
				
				file.write(buffer, 0, len);			

				// 写入第一块数据后记录所下载文件对应的版本号
				if (index == 0 && versionFile != null) {
					FileOutputStream fileOutputStream = new FileOutputStream(versionFile);

					if (fileOutputStream != null) {
						String textString = String.format("%d", remoteVersion);
						fileOutputStream.write(textString.getBytes());
						fileOutputStream.close();
					}
				}

				index++;

				// localLength becomes the running total: for example, resuming at 4096 and writing
				// a 1024-byte block reports 5120.
				if (setProgressBar) {
					localLength += len;
					sendProgress((int) localLength);
				}
			}			
		} catch (Exception ex) {
			ex.printStackTrace();
			
			return RETURN_UNKNOWN_ERROR;						
		} finally {
			 // Closes the file, the stream and then the connection; errors while closing are only
			 // printed, so the result code already chosen is kept.
			 try {
				 if (file != null) {
					file.close();
				 }
				
				if (is != null) {
					is.close();
				}
			 
				if (connection != null) {
					connection.disconnect();	
			    }	
			 } catch (Exception ex) {
					ex.printStackTrace();
			}
		}
		
		return SUCCESS;
	}
}
