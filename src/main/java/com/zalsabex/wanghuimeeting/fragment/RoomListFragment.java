/*
 * Shows the conference room list, keeps it current and starts entry into a room. While the main
 * activity is foreground, refreshRoomList asks the conference client for the list and reschedules
 * itself through handler message 114 every 5 seconds. The client delivers replies to receive,
 * which parses them, merges them into rooms under dataLock, refilters by searchText and pushes the
 * result to the adapter under viewLock. UI work raised in receive goes through RoomListHandler. A
 * row tap runs joinRoom, which either calls requestJoin directly or shows a password dialog first.
 * The entry reply then opens MenuActivity, shows an error or shows a waiting-for-approval dialog.
 */
package com.zalsabex.wanghuimeeting.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.base.config.message.RoomAttr;
import com.base.surface.ProtoBuffer;
import com.base.surface.Unsigned;
import com.ralsaren.callback.PduHandler;
import com.example.wanghuimeeting.R;
import com.zalsabex.wanghuimeeting.MainActivity;
import com.zalsabex.wanghuimeeting.MenuActivity;
import com.zalsabex.wanghuimeeting.adapter.RoomListAdapter;
import com.zalsabex.wanghuimeeting.application.MeetingRoomApplication;

import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

/**  
 * 类名称：RoomListFragment       
 * 描述： 会议室列表
 */  
public class RoomListFragment extends BaseRoomFragment implements PduHandler {

	/**
	 * Set in onCreate from the activity's application. receive, isConnected, enterMeeting and the
	 * toast helpers dereference it, so they need onCreate to have run.
	 */
	MeetingRoomApplication app = null;
	// 搜索框
	private EditText searchEdit = null;
	// 会议室列表
	private ListView roomListView = null;
	// 会议室列表 适配器
	RoomListAdapter adapter = null;
	// 会议室信息
	private LinkedList rooms = new LinkedList();
	// 进行加锁
	private ReentrantLock dataLock = new ReentrantLock();

	/**
	 * Guards adapter. It is package-visible because RoomListHandler takes it before
	 * notifyDataSetChanged. dataLock guards rooms and searchText, and updateAdapter takes this
	 * lock only after dataLock has been released.
	 */
	ReentrantLock viewLock = new ReentrantLock();
	// 日志
	private int logCount = 0;
	// 选择的会议室ID
	private int selectedRoomId = -1;
	private boolean clickPending = false;
	// 进度条布局
	RelativeLayout progressLayout;
	/**
	 * Last filter from applyFilter, kept so reloadRooms can reapply it after each merge. Null
	 * means no filter.
	 */
	private Editable searchText = null;
	// 等待管理员授权的dialog
	AlertDialog lockedDialog = null;

	// 界面消息处理
	private Handler handler = new RoomListHandler(this);
	
	/**
	 * receive
	 * <p>
	 * 根据消息的类型做相应的处理，返回值总是0
	 * </p>
	 */
	@Override
	public int receive(int msg, int param1, byte[] msgInfo) {
		// Never changed, so receive returns 0 on every path. Exceptions from parsing are printed
		// and swallowed.
		int result = 0;
		try {

			switch (msg) {

			case 45002:
				ProtoBuffer messageParse = new ProtoBuffer(msgInfo,
						param1, true);
				int joinResult = messageParse.readInt();
				// The error is shown only when this field is 0 and the result is not 0 (success). The
				// trailing short is read only to consume it.
				short isroomlock = messageParse.readShort();
				messageParse.readShort(); // 保留，暂时用不到
				if (isroomlock == 0 && joinResult != 0) {
					showErrorCode(joinResult);
				}
				break;

			case 45200:

				ProtoBuffer messageParse3 = new ProtoBuffer(msgInfo,
						param1, true);

				short enterRoomErrCode = messageParse3.readShort();
				// 用户ID
				long userId = messageParse3.readLong();

				// Replies about other users, or replies that arrive when no conference client
				// exists, are ignored without touching the UI.
				if ((null == app.getConferenceClient())
						|| (userId != app.getConferenceClient().getSelfId())) {
					return 0;
				}

				// UI work goes through handler message 39, which handles the dialog, progress
				// overlay and toast, or through message 35 for the waiting dialog. enterMeeting is
				// called directly on receive's thread for codes 0 and -5469.
				switch (enterRoomErrCode) {
				case 0:// 成功加入
					enterMeeting();
					break;

				case -5470:// 提示错误
					Message msg1 = new Message();
					msg1.what = 39;
					msg1.arg1 = enterRoomErrCode;
					handler.sendMessage(msg1);
					break;

				case -5469:// 提示后进入会议室
					Message msg2 = new Message();
					msg2.what = 39;
					msg2.arg1 = enterRoomErrCode;
					handler.sendMessage(msg2);
					enterMeeting();
					break;

				case -5472:// 等待管理员同意
					// Only the waiting dialog is requested. The progress overlay set by
					// requestJoin stays visible.
					handler.sendEmptyMessage(35);
					break;
	
				default:
					// Other codes produce a toast only while the main activity is foreground.
					// Errors that arrive after enterMeeting cleared that flag are dropped.
					if (isConnected()) {
						Message msg3 = new Message();
						msg3.what = 39;
						msg3.arg1 = enterRoomErrCode;
						handler.sendMessage(msg3);
					}
					break;
				}
				break;

			// 会议室列表
			case 45505:
				// 读取协议消息的内容
				ProtoBuffer messageParse4 = new ProtoBuffer(msgInfo,
						param1, true);

				short result1 = messageParse4.readShort();
				// Count of RoomAttr messages that follow. It is used only when the result short is
				// 0.
				int totalRoomSize = messageParse4.readVarint();

				if (result1 == 0) {
					LinkedList rooms1 = new LinkedList();
					// If reading any room throws, control jumps to the catch before mergeRooms, so
					// rooms keeps its previous contents.
					for (int i = 0; i < totalRoomSize; i++) {
						RoomAttr room = new RoomAttr();
						messageParse4.readMessage(room);
						rooms1.add(room);
					}
					mergeRooms(rooms1);
				} else {
					// A nonzero result is converted with Unsigned.unsignedShort before being
					// looked up as an error code.
					int errorCode = Unsigned.unsignedShort(result1);
					showErrorCode(errorCode);
				}
				break;

			case 45278:
				// 读取协议消息的内容，不做处理
				ProtoBuffer messageParse5 = new ProtoBuffer(msgInfo,
						param1, true);
				messageParse5.readShort();

				messageParse5.readInt();

				messageParse5.readLong();

				messageParse5.readLong();

				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * createView
	 * 
	 * <p>
	 * 初始化控件
	 * </p>
	 */
	@Override
	public View createView(LayoutInflater inflatar) {
		// 加载刷新列表界面
		View view = inflatar.inflate(R.layout.fragment_roomlist, null);
		// 绑定会议室列表
		bindListView(view);
		// 加入会议室
		progressLayout = (RelativeLayout) view.findViewById(R.id.rl_inroomprogress);
		// bindListView has already assigned roomListView, which the item-click listener below
		// depends on.
		searchEdit = (EditText) view.findViewById(R.id.et_searchroom);
		if(this.getResources()!=null){
		  Drawable search_logo = this.getResources().getDrawable(R.drawable.ic_search);
		  // setCompoundDrawables draws with these bounds as given, in pixels: an 80×80 icon at the
		  // start and a 2000×2 line under the field.
		  search_logo.setBounds(0, 0, 80, 80);
		  Drawable line=this.getResources().getDrawable(R.drawable.edittext_line);
		  line.setBounds(0, 0, 2000, 2);
		  searchEdit.setCompoundDrawables(search_logo, null,null, line);  
		}
		// 列表内容点击事件监听
		roomListView.setOnItemClickListener(new RoomItemClickListener(this));
		// 搜索监听
		searchEdit.addTextChangedListener(new SearchTextWatcher(this));
		return view;
	}
	
	//初始化

	@Override
	public void initViews() {
		
	}

	/**
	 * bindListView
	 * <p>
	 * 绑定并创建会议室列表
	 * </p>
	 * 
	 * @param view
	 */
	private void bindListView(View view) {

		viewLock.lock();
		try {

			roomListView = (ListView) view.findViewById(R.id.assembledroom_item);

			if (roomListView != null) {
				if (adapter == null) {
					// The adapter is created once and reused, so a recreated view is bound to the
					// same adapter and its current rooms.
					adapter = new RoomListAdapter(getActivity());
				}
				roomListView.setAdapter(adapter);
			}

		} finally {
			viewLock.unlock();
		}

	}

	

	/**
	 * joinRoom
	 * <p>
	 * 选择会议室
	 * </p>
	 * 
	 * @param kind
	 *            即会议室kind
	 */
	public void joinRoom(int kind) {
		// dataLock is held through the search and through showPasswordDialog or requestJoin, so a
		// merge from receive waits until this returns. An id that is not in rooms does nothing.
		dataLock.lock();
		try {
			int i = 0;
			while (i < rooms.size()) {

				RoomAttr room = (RoomAttr) rooms.get(i);
				if (room.getRoomId() != kind) {
					i++;
					continue;
				}

				String passwordFlag = room.getPasswordFlag();
				room.getLockState();
				long currentTime = System.currentTimeMillis();
				// The expire time is multiplied by 1000 to compare with currentTimeMillis. For
				// example, 100 becomes 100000 ms.
				long expireTime  = room.getExpireTime() * 1000L;

				//会议尚未开始时不允许加入会议
				Date date = new Date(expireTime);

				// Entry is refused once the current time is past the expire time. At exactly the
				// expire millisecond it is still allowed.
				if(currentTime > expireTime){
					 showMessage("对不起，会议室尚未开始或已经过期");
					 return;
				}
				
				// A passwordFlag of "0" joins at once with an empty password. Any other passwordFlag opens the
				// password dialog.
				if (passwordFlag.equals("0")) {
					// requestJoin reads selectedRoomId, so it must be set first. It stays set
					// after the attempt.
					this.selectedRoomId = kind;
					this.requestJoin("");
					break;
				}

				this.selectedRoomId = kind;
				showPasswordDialog();
				break;
			}

		} finally {
			dataLock.unlock();
		}
	}
		
	
	
	
	/**
	 * isConnected
	 * <p>
	 * 当前Activity是否已经连接
	 * </p>
	 * 
	 * @return 已经连接
	 */
	private boolean isConnected() {

		// The activity registered under key 4 must be a MainActivity, or the cast throws. The
		// result is that activity's foreground flag, which setMainMenuVisible writes. With no
		// registered activity it returns false, which also stops list polling.
		MainActivity parentActivity = (MainActivity) app.getActivity(4);
		if (parentActivity != null) {
			return parentActivity.isForeground();
		}

		return false;
	}

	/**
	 * enterMeeting
	 * <p>
	 * 进入会议室
	 * </p>
	 */
	public void enterMeeting() {

		// The menu intent is cached in the application under key 2. Only on the first entry is
		// this fragment removed as a client listener, after which list and entry replies no longer
		// reach receive.
		Intent intent = app.getIntent(2);

		// 第一次打开菜单界面
		if (intent == null) {
			app.getConferenceClient().removeListener(this);
			intent = new Intent(getActivity(), MenuActivity.class);
			app.putIntent(2, intent);
		} 

		if (intent != null) {
			// Clearing the main activity's foreground flag makes isConnected false, which stops
			// the 114 polling chain and the background error toasts.
			setMainMenuVisible(false);
			startActivity(intent);
			// Must follow startActivity so the slide animation applies to that transition.
			this.getActivity().overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
		}
	}

	
	
	/**
	 * requestJoin
	 * <p>
	 * 加入房间
	 * </p>
	 */
	public boolean requestJoin(String pswd) {

		// Returns false and does nothing when no room is selected. Otherwise it shows the progress
		// overlay and returns true, even when no client exists to send the request.
		boolean bOk = false;

		if (-1 != selectedRoomId) {
			// Raises the overlay above its siblings in the RelativeLayout so it covers the list.
			progressLayout.bringToFront();
			progressLayout.setVisibility(View.VISIBLE);

			if (app.getConferenceClient() != null) {
				app.getConferenceClient().enterRoom(selectedRoomId, pswd);
			}
			bOk = true;
		}

		return bOk;
	}

	/**
	 * showLockedDialog
	 * 
	 * 描述：弹出等待管理员授权的dialog
	 */
	public void showLockedDialog() {

		// 获取dialog的view
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout ll_editpswd = (LinearLayout) inflater.inflate(
				R.layout.dialog_editpassword, null);
		// 创建dialog
		if (lockedDialog == null) {
			lockedDialog = new AlertDialog.Builder(getActivity()).create();
		}
		// 点击其他区域不关闭
		lockedDialog.setCanceledOnTouchOutside(false);
		// 设置dialog的view
		lockedDialog.setView(ll_editpswd);
		// The window's content is then replaced by a fresh inflation of the same layout, so the
		// controls looked up below belong to that copy, not to ll_editpswd.
		lockedDialog.show();
		// 获取dialog所在的窗体
		Window dialogWindow = lockedDialog.getWindow();

		WindowManager.LayoutParams params = dialogWindow.getAttributes();
		// 设置Dialog居中显示
		dialogWindow.setGravity(Gravity.CENTER);
		// 获取屏幕
		WindowManager manager = getActivity().getWindowManager();
		Display display = manager.getDefaultDisplay();
		// 根据屏幕大小对话框大小进行调整
		params.width = (int) (display.getWidth() * 0.9);
		params.height = (int) (display.getHeight() * 0.3);
		dialogWindow.setAttributes(params);
		dialogWindow.setContentView(R.layout.dialog_editpassword);
		// 获取界面控件
		EditText ed_password = (EditText) lockedDialog
				.findViewById(R.id.et_roompassword);
		 //设置dialog提示title
         TextView tv_title = (TextView) dialogWindow.findViewById(R.id.tv_edittitle);
         tv_title.setText("等待管理员授权");
        
         LinearLayout ll_edit    = (LinearLayout) dialogWindow.findViewById(R.id.ll_password);
         // The password row and the commit button are hidden, leaving the message and a cancel
         // button that withdraws the pending entry request.
         ll_edit.setVisibility(View.GONE);
         
         
         TextView tv_message =  (TextView) dialogWindow.findViewById(R.id.tv_message);
         tv_message.setTextSize(14);
         tv_message.setPadding(10, 10, 10, 10);
         tv_message.setText("当前会议室处于锁定状态，需要管理员同意后才能进入，请稍候...");
         //设置按钮显示
         Button btn_commit = (Button) dialogWindow.findViewById(R.id.btn_roomdialogcommit);
         btn_commit.setVisibility(View.GONE);
         Button btn_cancle   = (Button) dialogWindow.findViewById(R.id.btn_roomdialogcancle);
         
         
         //撤销
         btn_cancle.setOnClickListener(new RoomCancelListener(this));
		
	}

	/**
	 * showPasswordDialog
	 * 
	 * 描述：弹出输入会议室密码的dialog
	 */
	public void showPasswordDialog() {

		// 获取dialog的view
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout ll_editpswd = (LinearLayout) inflater.inflate(
				R.layout.dialog_editpassword, null);
		// 创建dialog
		AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
		// 点击其他区域不关闭
		dialog.setCanceledOnTouchOutside(false);
		// 设置dialog的view
		dialog.setView(ll_editpswd);
		// A new dialog is built on every call. Its EditText is handed to PasswordCommitListener,
		// which reads it only when commit is pressed.
		dialog.show();
		// 获取dialog所在的窗体
		Window dialogWindow = dialog.getWindow();

		WindowManager.LayoutParams params = dialogWindow.getAttributes();
		// 设置Dialog居中显示
		dialogWindow.setGravity(Gravity.CENTER);
		// 获取屏幕
		WindowManager manager = getActivity().getWindowManager();
		Display display = manager.getDefaultDisplay();
		// 根据屏幕大小对话框大小进行调整
		params.width = (int) (display.getWidth() * 0.9);
		params.height = (int) (display.getHeight() * 0.3);
		dialogWindow.setAttributes(params);
		dialogWindow.setContentView(R.layout.dialog_editpassword);
		// 获取界面控件
		EditText ed_password = (EditText) dialog
				.findViewById(R.id.et_roompassword);
		 //设置dialog提示title
         TextView tv_title = (TextView) dialogWindow.findViewById(R.id.tv_edittitle);
         tv_title.setText("密码框");
         //设置textview不显示
         TextView tv_message =  (TextView) dialogWindow.findViewById(R.id.tv_message);
         tv_message.setVisibility(View.GONE);
         
         
		// 获取按钮
		Button btn_commit = (Button) dialogWindow
				.findViewById(R.id.btn_roomdialogcommit);

		// Commit passes the typed text to requestJoin for selectedRoomId. Cancel only closes the
		// dialog and leaves selectedRoomId set.
		Button btn_cancle = (Button) dialogWindow
				.findViewById(R.id.btn_roomdialogcancle);

		// 提交
		btn_commit.setOnClickListener(new PasswordCommitListener(this,ed_password,dialog));
        //撤销
		btn_cancle.setOnClickListener(new DialogCancelListener(this,dialog));
	}

	/**
	 * showErrorCode
	 * <p>
	 * 显示错误
	 * </p>
	 * 
	 * @param errorCode
	 */
	private void showErrorCode(int errorCode) {
		// Posts the toast to RoomListHandler as message 132 with the code in arg1, because receive
		// runs on the caller's thread.
		Message msg = new Message();
		msg.what = 132;
		msg.arg1 = errorCode;
		handler.sendMessage(msg);
	}

	/**
	 * showMessage
	 * <p>
	 * 显示提示信息
	 * </p>
	 * 
	 * @param message
	 */
	void showMessage(String message) {
		// No toast appears when no activity is registered under key 4.
		MainActivity parentActivity = (MainActivity) app.getActivity(4);
		if (parentActivity != null) {
			parentActivity.showToast(message);
		}
	}

	/**
	 * setMainMenuVisible
	 * <p>
	 * 底部菜单是否可见
	 * </p>
	 * 
	 * @param visible
	 */
	private void setMainMenuVisible(boolean visible) {
		MainActivity parentActivity = (MainActivity) app.getActivity(4);
		if (parentActivity != null) {
			parentActivity.setForeground(visible);
		}
	}

	 /**
     * matchRooms
     * <p>
     * 过滤会议室
     * </p>
     * @param criteria
     */
    private LinkedList matchRooms(Editable criteria) {

        // Callers hold dataLock. An empty filter returns the same RoomAttr objects. A filter
        // returns copies of the rooms whose roomName contains the text, matched case-sensitively.
        LinkedList result = new LinkedList();
        RoomAttr room = null;

        // 搜索内容为空，则直接返回原list
        if (criteria == null || criteria.length() == 0) {
            result.addAll(this.rooms);
            return result;
        }
        for (int i = 0; i < rooms.size(); i++) {

            room = (RoomAttr) rooms.get(i);
            if (room.getRoomName().contains(criteria)) {
                // 复制对象，使两个list不引用同一个对象
                result.add(new RoomAttr(room));
            }
        }

        return result;
    }

    /**
     * applyFilter
     * <p>
     * 过滤会议室列表
     * </p>
     * 
     * @param cri 会议室名称
     */
	void applyFilter(Editable cri) {

		LinkedList result = null;
		dataLock.lock();
		try {
			// The Editable itself is stored, not its text. A later reloadRooms therefore filters
			// by whatever the search box holds at that time.
			searchText = cri;
			result = matchRooms(searchText);
		} finally {
			dataLock.unlock();
		}

		if (result != null) {
			// updateAdapter runs after dataLock is released, so the two locks are not held
			// together here.
			updateAdapter(result);
		}
	}
    
	/**
	 * updateAdapter
	 * <p>
	 * 刷新会议室列表
	 * </p>
	 * 
	 * @param rooms
	 */
	private void updateAdapter(LinkedList rooms) {

		viewLock.lock();
		try {
			if (adapter != null) {
				// The adapter gets the filtered list. Message 131 then makes RoomListHandler call
				// notifyDataSetChanged on its own looper.
				adapter.updateRooms(rooms, true);
			}
		} finally {
			viewLock.unlock();
		}

		handler.sendEmptyMessage(131);
	}

	/**
	 * mergeRooms
	 * <p>
	 * 合并会议室，并刷新列表
	 * </p>
	 * 
	 * @param inRooms
	 */
	private void mergeRooms(LinkedList inRooms) {

		// Rooms are matched by roomId: matches are replaced, missing rooms are removed, and new ones
		// are appended. For example, current [1,2,3] with incoming [3,4,1] gives [1,3,4].
		LinkedList removedRooms = new LinkedList();
		LinkedList addedRooms = new LinkedList();

		dataLock.lock();
		try {
			boolean findEntry = false;
			RoomAttr e1 = null;

			for (int i = 0; i < rooms.size(); i++) {

				e1 = (RoomAttr) rooms.get(i);
				findEntry = false;

				// 遍历每个会议室，修改
				for (int j = 0; j < inRooms.size(); j++) {

					if (((RoomAttr) inRooms.get(j)).getRoomId() == e1.getRoomId()) {
						// A matched entry is replaced by the incoming object, so room fields
						// always come from the newest list.
						rooms.set(i, inRooms.get(j));
						findEntry = true;
						break;
					}
				}

				if (!findEntry) {
					// Only ids are collected in this pass. Removal happens afterwards so the
					// indexes of this loop stay valid.
					removedRooms.add(Integer.valueOf(e1.getRoomId()));
				}
			}

			// 遍历已删除的会议室
			for (int i = 0; i < removedRooms.size(); i++) {
				for (int j = 0; j < rooms.size(); j++) {

					if (((RoomAttr) rooms.get(j)).getRoomId() == ((Integer) removedRooms
							.get(i)).intValue()) {
						rooms.remove(j);
					}
				}
			}

			// 遍历所有会议室，插入新增的会议室
			for (int i = 0; i < inRooms.size(); i++) {
				// findEntry is reused with the opposite meaning here: true means the incoming room
				// is not yet in rooms.
				findEntry = true;
				for (int j = 0; j < rooms.size(); j++) {
					if (((RoomAttr) rooms.get(j)).getRoomId() == ((RoomAttr) inRooms
							.get(i)).getRoomId()) {
						findEntry = false;
						break;
					}
				}
				if (findEntry) {
					addedRooms.add(inRooms.get(i));
				}
			}

			// 添加所有新增的会议室
			for (int i = 0; i < addedRooms.size(); i++) {
				rooms.add(addedRooms.get(i));
			}
		} finally {
			dataLock.unlock();
		}

		// reloadRooms takes dataLock again and refilters with the current searchText before
		// updating the adapter.
		reloadRooms();
	}

	/**
	 * reloadRooms
	 * <p>
	 * 刷新会议室列表
	 * </p>
	 */
	private void reloadRooms() {
		LinkedList result = null;
		dataLock.lock();
		try {
			result = matchRooms(searchText);
		} finally {
			dataLock.unlock();
		}

		if (result != null) {
			updateAdapter(result);
		}
	}

	/**
	 * refreshRoomList
	 * 
	 * 描述：刷新会议室列表
	 */
	final void refreshRoomList() {
		// Works only while the main activity is foreground. Once isConnected is false no new 114
		// is scheduled, so polling stops until onResume starts it again.
		if (isConnected()) {
			if (app.getConferenceClient() != null) {
				app.getConferenceClient().requestRoomList();
			}

			Log.e("roomlistfragement", "OnTimerGetRoomList: " + logCount++
					+ ",time=" + System.currentTimeMillis());
			// The next poll runs in 5000 ms through RoomListHandler, which calls this method
			// again.
			handler.sendEmptyMessageDelayed(114, 5000L);
		}
	}
         
	/**
	 * onCreate
	 * <p>
	 * (Activity创建)
	 * </p>
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration happens only here. If no client exists yet, this fragment receives no room
		// lists or entry replies in its lifetime.
		app = (MeetingRoomApplication) this.getActivity().getApplication();
		if (app.getConferenceClient() != null) {
			app.getConferenceClient().addListener(this);
		}

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * onDestroy
	 * <p>
	 * (退出Activity)
	 * </p>
	 */
	@Override
	public void onDestroy() {

		// Unregisters so receive is no longer called once the fragment is destroyed.
		if (app.getConferenceClient() != null) {
			app.getConferenceClient().removeListener(this);
		}

		super.onDestroy();
	}

	/**
	 * onResume
	 * <p>
	 * (重启Activity)
	 * </p>
	 */
	@Override
	public void onResume() {
		// Clears any pending poll before starting a new chain, so resuming repeatedly does not
		// multiply the polling rate.
		handler.removeMessages(114);
		refreshRoomList();
		super.onResume();
	}

	@Override
	public void onStop() {
		// Hides the entry overlay so it is not still showing when the user returns. progressLayout
		// must have been set by createView.
		progressLayout.setVisibility(View.INVISIBLE);
		super.onStop();
	}

}
