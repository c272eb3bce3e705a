/*
 * Keeps a conference room's attendee list current and shows it in a searchable list. Producers
 * call the enqueue methods, which put Messages on pendingMessages under queueLock. MessageLoopTask
 * drains that queue on the Timer thread and calls replaceAttendees, upsertAttendee,
 * removeAttendee, updateIconType or updateFriendName. Each of these changes attendees under
 * dataLock and releases it before taking adapterLock, so the two locks are never held together;
 * view changes are posted to handler. Search text filters the rows, and icon clicks turn the
 * clicked icon's cached status into a speaker, video or permission request.
 */
package com.zalsabex.wanghuimeeting.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.base.config.message.ConferenceInfo;
import com.base.config.message.RoomAttr;
import com.ralsaren.callback.ConfSession;
import com.example.wanghuimeeting.R;
import com.zalsabex.wanghuimeeting.AttendeeActivity;
import com.zalsabex.wanghuimeeting.AttendeeManager;
import com.zalsabex.wanghuimeeting.MenuActivity;
import com.zalsabex.wanghuimeeting.VideoCallback;
import com.zalsabex.wanghuimeeting.VideoSlot;
import com.zalsabex.wanghuimeeting.adapter.AttendeeAdapter;
import com.zalsabex.wanghuimeeting.adapter.AttendeeTag;
import com.zalsabex.wanghuimeeting.adapter.AttendeeViewHolder;
import com.zalsabex.wanghuimeeting.adapter.ItemClickListener;
import com.zalsabex.wanghuimeeting.application.MeetingRoomApplication;
import com.zalsabex.wanghuimeeting.model.SessionInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Timer;
import java.util.concurrent.locks.ReentrantLock;

public class AttendeeFragment extends BaseRoomFragment implements
        View.OnClickListener, AbsListView.OnScrollListener, ItemClickListener,
        VideoCallback{

    /* 会议应用程序 */
    private MeetingRoomApplication app = null;
    /* 自己的用户ID */
    private long selfId = 0L;
    /* 已加入与会成员列表的用户 */
    private ArrayList attendees = new ArrayList();
    /* 与会成员列表 */
    private ListView listView = null;
    /* 与会成员列表适配器 */
    AttendeeAdapter adapter = null;
    /* 锁定对适配器的修改 */
    ReentrantLock adapterLock = new ReentrantLock();
    /* 锁定对与会用户数据的修改 */
    private ReentrantLock dataLock = new ReentrantLock();
    /* 消息队列锁 */
    ReentrantLock queueLock = new ReentrantLock();
    /* 待处理消息队列 */
    LinkedList pendingMessages = new LinkedList();
    /* 消息队列定时器 */
    private Timer refreshTimer = null;
    /* is refreshTimer running? */
    boolean running = true;

    private ImageView headerIcon = null;

    private ImageView footerIcon = null;

    /**
     * Current search filter, kept under dataLock so reapplyFilter can apply it again after the
     * list is replaced; null means no filter.
     */
    private Editable text = null;

    /**
     * Bound to the looper of the thread that constructs the fragment; row and title changes made
     * from the timer thread go through it.
     */
    private ListUpdateHandler handler = new ListUpdateHandler(this, Looper.myLooper());
    /* 顶部标题文字 */
    private TextView titleText = null;
    /* 搜索编辑框对象 */
    private EditText searchEdit = null;


    /* 将msg加入待处理消息队列 */
    private void enqueueMessage(Message msg){
        // MessageLoopTask takes messages first in, first out, so updates for one user apply in the
        // order they were queued.
        queueLock.lock();
        try {
            if (pendingMessages == null)
                return;

            pendingMessages.add(msg);

        } finally {
            queueLock.unlock();
        }
    }

    /**
     * Storing the text and building the filtered copy happen in one dataLock hold, so no list
     * change can slip between them; the adapter is fed only after the lock is released.
     */
    void applyFilter(Editable text){
        ArrayList attendeeCopy = null;

        dataLock.lock();
        try {
            /* 更新过滤条件, 并重新构造与会列表 */
            this.text = text;
            attendeeCopy = filterAttendees(text);
        } finally {
            dataLock.unlock();
        }

        if (attendeeCopy != null)
            notifyAdapter(attendeeCopy);
    }

    /**
     * The caller must hold dataLock. Null or empty text returns every attendee. Otherwise only
     * attendees whose name contains the text are returned, as new SessionInfo objects. The result
     * is always a fresh list.
     */
    private ArrayList filterAttendees(Editable text){
        ArrayList attendees = new ArrayList();
        if (text == null || text.length() == 0) {
            attendees.addAll(this.attendees);
        }
        else {
            for (int i = 0; i < this.attendees.size(); i ++) {
                SessionInfo attendee = (SessionInfo)this.attendees.get(i);
                // String.contains is case-sensitive and matches anywhere in the name: for name
                // Alice, text lic matches and LIC does not.
                if (attendee.name.contains(text))
                    attendees.add(new SessionInfo(attendee));
            }
        }
        return attendees;
    }

    /**
     * Removes only the first attendee whose userId equals id. userId serves as the user key
     * throughout this class.
     */
    void removeAttendee(long id){
        dataLock.lock();
        try {
            /* 从与会列表移除该用户 */
            for (int i = 0; i < this.attendees.size(); i++){
                SessionInfo attendee = (SessionInfo)attendees.get(i);
                if (attendee.userId == id){
                    this.attendees.remove(i);
                    break;
                }
            }
        } finally {
            dataLock.unlock();
        }


        // The adapter gets the removal by id even when no entry matched above.
        adapterLock.lock();
        try {
            if (adapter != null)
                /* 更新adapter与会列表 */
                adapter.removeAttendee(id);

        } finally {
            adapterLock.unlock();
        }

        /* 更新显示的列表 */
        handler.sendEmptyMessage(131);
    }

    /**
     * Type ranges: 101–104 set the camera entry at index, and an out-of-range index is ignored.
     * 201–205 set the voice state and 1–4 set role. Any other value changes nothing but still
     * counts as found.
     */
    final void updateIconType(long userId, int index, short type){
        // found stays false when userId is not in attendees; the row scan below then asks for a
        // full refresh instead of changing one icon.
        boolean found = false;

        dataLock.lock();
        try {
            /* 判断用户是否已经加入与会者列表 */
            for (int i = 0; i < this.attendees.size(); i++) {
                SessionInfo attendee = (SessionInfo) attendees.get(i);
                if (attendee.userId == userId) {
                    if ((type == 101)
                            || (type == 102)
                            || (type == 103)
                            || (type == 104)) {
                        if ((index < attendee.cameraStates.size()) && (index >= 0))
                            attendee.cameraStates.set(index, type);
                    }
                    else if ((type == 202)
                            || (type == 201)
                            || (type == 204)
                            || (type == 203)) {
                        attendee.voiceState = type;
                    }
                    else if ((type == 2)
                            || (type == 4)
                            || (type == 1)
                            || (type == 3)) {
                        attendee.role = type;
                    }
                    else if (type == 205)
                        attendee.voiceState = type;

                    found = true;
                    break;
                }
            }
        } finally {
            dataLock.unlock();
        }

        adapterLock.lock();
        try {
            if (listView == null)
                return;

            // getChildAt indexes only the rows currently laid out and returns null past them, so
            // rows off screen are skipped here.
            for (int i = 0; i < listView.getCount(); i++) {
                View child = listView.getChildAt(i);
                if (child == null)
                    continue;

                AttendeeViewHolder holder = (AttendeeViewHolder)child.getTag();
                if (holder == null)
                    continue;

                /* 用户已不在与会者列表中, 相应移除表项 */
                if ((holder.userId == userId) && (found == false)) {
                    handler.sendEmptyMessage(131);
                    return;
                }

                if (holder.userId == userId) {
                    ImageView imageView = null;
                    Bundle bundle = new Bundle();
                    // The handler gets the new type under attendeeIconType, the icon to change in
                    // obj, and what 32.
                    bundle.putShort("attendeeIconType", type);

                    Message msg = new Message();
                    msg.what = 32;


                    if ((type == 101)
                            || (type == 102)
                            || (type == 103)
                            || (type == 104)) {
                        imageView = holder.cameraIcon;
                        /* 更新cameraIcon相应数据缓存 */
                        AttendeeTag attendeeTag = (AttendeeTag) imageView.getTag();
                        // onItemClick reads this status later, so the tag is updated even when no
                        // message is sent.
                        attendeeTag.status = type;
                        // For a camera type with an index other than 0, break leaves the row loop
                        // without sending; for example type 102 at index 1 changes only the data
                        // and the tag.
                        if (index != 0)
                            break;

                        msg.obj = imageView;
                    }
                    else if ((type == 202)
                            || (type == 201)
                            || (type == 204)
                            || (type == 203)) {
                        imageView = holder.voiceIcon;
                        /* 更新voiceIcon相应数据缓存 */
                        AttendeeTag attendeeTag = (AttendeeTag) imageView.getTag();
                        attendeeTag.status = type;
                        msg.obj = imageView;
                    }
                    else if ((type == 2)
                            || (type == 4)
                            || (type == 1)
                            || (type == 3)) {
                        imageView = holder.portraitView;
                        /* 更新portraitView相应数据缓存 */
                        AttendeeTag attendeeTag = (AttendeeTag) imageView.getTag();
                        attendeeTag.status = type;
                        msg.obj = imageView;
                    }
                    else if (type == 205) {
                        imageView = holder.voiceIcon;
                        /* 更新voiceIcon相应数据缓存 */
                        AttendeeTag attendeeTag = (AttendeeTag) imageView.getTag();
                        attendeeTag.status = type;
                        msg.obj = imageView;
                    }

                    // A type outside all four groups still sends the message, with obj left null.
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                    break;
                }
            }
        } finally {
            adapterLock.unlock();
        }
    }

    /**
     * Works like updateIconType: rename under dataLock, then find the visible row and post what 34
     * with the name under friendName and the name view in obj; a user missing from the data gets
     * the 131 refresh instead.
     */
    final void updateFriendName(long userId, String name){
        boolean found = false;

        dataLock.lock();
        try {
            /* 判断用户是否已经在与会者列表中 */
            for (int i = 0; i < attendees.size(); i++) {
                SessionInfo attendee = (SessionInfo) attendees.get(i);
                if (attendee.userId == userId) {
                    /* 更新用户名称 */
                    attendee.name = name;
                    found = true;
                    break;
                }
            }
        } finally {
            dataLock.unlock();
        }

        adapterLock.lock();
        try {
            if (listView == null)
                return;

            for (int i = 0; i < listView.getCount(); i++) {
                View child = listView.getChildAt(i);
                if (child == null)
                    continue;

                AttendeeViewHolder holder = (AttendeeViewHolder)child.getTag();
                if (holder == null)
                    continue;

                /* 用户已不在与会者列表中, 相应移除表项 */
                if ((holder.userId == userId) && (found == false)) {
                    handler.sendEmptyMessage(131);
                    return;
                }

                if (holder.userId == userId) {
                    /* 称号文本框 */
                    TextView textView = holder.nameView;
                    Bundle bundle = new Bundle();
                    bundle.putString("friendName", name);

                    Message msg = new Message();
                    msg.obj = textView;
                    msg.what = 34;
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                    break;
                }
            }
        } finally {
            adapterLock.unlock();
        }
    }

    /**
     * Replaces the attendee that has the same userId, or appends it if none matches. Does
     * nothing at all when there is no conference session.
     */
    void upsertAttendee(SessionInfo attendee){
        ConfSession session = app.getConferenceClient();

        if (session == null)
            return;

        dataLock.lock();
        try {
            boolean add = true;
            for (int i = 0; i < this.attendees.size(); i ++){
                SessionInfo tmp = (SessionInfo)attendees.get(i);
                if (tmp.userId == attendee.userId){
                    // Replacing in place keeps the attendee's position in the list; only a new
                    // user goes to the end.
                    this.attendees.set(i, attendee);
                    add = false;
                    break;
                }
            }

            if (add)
                this.attendees.add(attendee);

        } finally {
            dataLock.unlock();
        }

        adapterLock.lock();
        try {
            // The second argument is true when this attendee is the local user, whose userId
            // equals session.getSelfId().
            if (adapter != null)
                adapter.updateAttendee(attendee, (attendee.userId == session.getSelfId()));

        } finally {
            adapterLock.unlock();
        }

        handler.sendEmptyMessage(131);
    }

    /**
     * Shared tail of applyFilter and reapplyFilter: the whole filtered list goes to the adapter,
     * then 131 is posted.
     */
    private void notifyAdapter(ArrayList attendees){
        adapterLock.lock();
        try {
            if (adapter != null)
                adapter.updateAttendees(attendees, true);

        } finally {
            adapterLock.unlock();
        }

        handler.sendEmptyMessage(131);
    }

    /**
     * Uses the stored text, so a list replaced on the timer thread shows with the search the user
     * last typed.
     */
    private void reapplyFilter(){
        dataLock.lock();
        ArrayList filtered = null;
        try {
            /* 重新应用文本过滤条件 */
            filtered = filterAttendees(this.text);
        } finally {
            dataLock.unlock();
        }

        if (filtered != null)
            notifyAdapter(filtered);
    }

    /**
     * Merges incoming into attendees in three passes: matches are swapped in place, users missing
     * from incoming are removed, and new users are appended in incoming order. Example: attendees
     * A, B, C with incoming C2, D, where C2 has C's userId, becomes just C2 after the first two
     * passes and C2, D at the end.
     */
    final void replaceAttendees(ArrayList incoming){
        LinkedList deletion = new LinkedList();
        ArrayList addition = new ArrayList();

        dataLock.lock();
        try {
            for (int i = 0; i < attendees.size(); i ++) {
                SessionInfo oldAttendee = (SessionInfo)attendees.get(i);

                boolean keep = false;
                for (int j = 0; j < incoming.size(); j ++) {
                    SessionInfo newAttendee = (SessionInfo)incoming.get(j);
                    if (newAttendee.userId == oldAttendee.userId) {
                        attendees.set(i, incoming.get(j));
                        keep = true;
                        break;
                    }
                }

                if (keep == false)
                    deletion.add(oldAttendee.userId);
            }

            // Removal waits until the first pass is done, so that pass indexes attendees while the
            // list is not shrinking.
            for (int i = 0; i < deletion.size(); i ++) {
                for (int j = 0; j < attendees.size(); j ++) {
                    SessionInfo attendee = (SessionInfo)attendees.get(j);
                    if (attendee.userId == ((Long)deletion.get(i)).longValue())
                        attendees.remove(j);
                }
            }

            for (int i = 0; i < incoming.size(); i ++) {
                boolean found = false;
                for (int j = 0; j < attendees.size(); j ++) {
                    SessionInfo attendee = (SessionInfo)attendees.get(j);
                    if (attendee.userId == ((SessionInfo)incoming.get(i)).userId) {
                        found = true;
                        break;
                    }
                }

                if (found == false) {
                    addition.add(incoming.get(i));
                }
            }

            for (int i = 0; i < addition.size(); i++) {
                attendees.add(addition.get(i));
            }

        } finally {
            dataLock.unlock();
        }

        // Runs after dataLock is released; reapplyFilter takes the lock again to build the
        // filtered copy.
        reapplyFilter();
    }

    final void updateTitle(){
        ConfSession session = app.getConferenceClient();

        // Without a session or room info nothing is written, so the title keeps its last text.
        if (session == null)
            return;

        /* 当前会议室与会成员数目 */
        int activeCount = 0;
        adapterLock.lock();
        try {
            if (adapter != null)
                activeCount = adapter.getCount();
        } finally {
            adapterLock.unlock();
        }

        RoomAttr info = session.getInfo();

        if (info == null)
            return;

        String label = new String(info.getRoomName());
        /* 当前会议室最大会议室容量 */
        int maxCount = info.getMaxMembers();
        // Labels longer than five characters keep their first six. Example: a 7-character label
        // with 3 rows and maxMembers 20 shows its first 6 characters, then "... (3/20)".
        if (label.length() > 5){
            // A 6-character label is not shortened but still gets the suffix: Sales1 with 3 rows
            // and 20 maximum shows Sales1... (3/20).
            label = label.substring(0, 6);
            label += "... ";
            titleText.setText(label + "(" + activeCount + "/" + maxCount + ")");
        }
        else if (label.length() <= 5){
            titleText.setText(label + "(" + activeCount + "/" + maxCount + ")");
        }
    }

    /* 开始计时器任务, 用于处理待处理消息队列 */
    private void startRefreshTimer(){
        running = true;

        // Only one timer exists while refreshTimer is set, so a second createView does not start a
        // second loop. MessageLoopTask.run loops while running is true, so the 0 delay starts it
        // at once and the 5 ms period only matters if run returns.
        if (null == refreshTimer) {
            refreshTimer = new Timer();
            refreshTimer.schedule(new MessageLoopTask(this), 0, 5);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        // app is set before super.onCreate; selfId is read once and stays 0 when there is no
        // session yet, and onItemClick compares against it.
        app = (MeetingRoomApplication)getActivity().getApplication();
        ConfSession session = app.getConferenceClient();
        if (session != null) {
            selfId = session.getSelfId();
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View createView(LayoutInflater inflater){
        View view = inflater.inflate(R.layout.fragment_attendee, null);

        adapterLock.lock();
        try {
            // The adapter is created once and reused if the view is created again; each new view's
            // list view takes it.
            if (adapter == null) {
                adapter = new AttendeeAdapter(getActivity(), this);
            }

            listView = (ListView) view.findViewById(R.id.attendee_list);

            listView.setAdapter(adapter);
        } finally {
            adapterLock.unlock();
        }

        // The title view is looked up in the host activity, not in the inflated layout, so
        // updateTitle writes to the activity's header.
        titleText = (TextView)getActivity().findViewById(R.id.tv_chatmenu);

        searchEdit = (EditText)view.findViewById(R.id.et_searchpeople);

        /* 编辑框中的搜索图标 */
        Drawable drawable = getResources().getDrawable(R.drawable.ic_search);
        // setCompoundDrawables uses each drawable's current bounds, so both need setBounds first:
        // an 80 by 80 search icon on the left and a 2000 by 2 underline at the bottom.
        drawable.setBounds(0, 0, 80, 80);

        Drawable drawable1 = getResources().getDrawable(R.drawable.edittext_line);
        drawable1.setBounds(0, 0, 2000, 2);
        searchEdit.setCompoundDrawables(drawable, null, null, drawable1);

        /* 设置搜索框文字监听 */
        searchEdit.addTextChangedListener(new SearchTextWatcher(this));

        /* 开始刷新队列定时器 */
        startRefreshTimer();
        return view;
    }

    @Override
    public void initViews(){
    }

    @Override
    public void onDestroy(){
        /* 停止刷新队列定时器 */
        if (refreshTimer != null){
            // Timer.cancel does not stop a run already in progress, so running is cleared to end
            // MessageLoopTask's loop after its current message.
            running = false;
            refreshTimer.cancel();
            refreshTimer = null;
        }

        adapterLock.lock();
        try {
            // With adapter null, messages still being handled skip their adapter calls.
            adapter = null;
        } finally {
            adapterLock.unlock();
        }

        queueLock.lock();
        try {
            // Updates still waiting in the queue are dropped here.
            if (pendingMessages != null)
                /* 清空消息队列 */
                pendingMessages.clear();
        } finally {
            queueLock.unlock();
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void enqueueAttendees(ArrayList attendees){
        // Null or empty lists are dropped, so replaceAttendees never gets an empty list from here
        // and the list is never cleared this way.
        if (attendees == null || attendees.size() == 0)
            return;

        // The copy keeps later changes to the caller's list out of the queued message; the
        // SessionInfo entries themselves are shared.
        ArrayList copied = new ArrayList();
        copied.addAll(attendees);

        Message message = new Message();
        message.what = 1;
        message.obj = copied;
        /* 将更新与会列表消息加入消息队列 */
        enqueueMessage(message);
    }

    public void enqueueAttendee(SessionInfo sessionInfo){
        Message message = new Message();
        message.what = 2;
        message.obj = new SessionInfo(sessionInfo);
        /* 将增加与会成员消息加入消息队列 */
        enqueueMessage(message);
    }

    public void enqueueRemove(long time){
        Message message = new Message();
        message.what = 3;
        // time is boxed into a Long, and MessageLoopTask passes it to removeAttendee as the user
        // id.
        message.obj = time;

        /* 将移除与会成员消息加入消息队列 */
        enqueueMessage(message);
    }

    public void enqueueNameUpdate(long userId, String userName){
        Bundle bundle = new Bundle();
        bundle.putLong("userid", userId);
        // new String throws NullPointerException for a null userName before anything is queued.
        // The keys userid and friendname must match those MessageLoopTask reads.
        bundle.putString("friendname", new String(userName));
        Message message = new Message();
        message.what = 5;
        message.setData(bundle);
        /* 将更新与会用户名称消息加入消息队列 */
        enqueueMessage(message);
    }

    public void enqueueIconUpdate(long userId, int index, short iconType) {
        Bundle bundle = new Bundle();
        bundle.putLong("userid", userId);
        bundle.putInt("index", index);
        // userid, index and icontype are the keys MessageLoopTask reads back for what 4.
        bundle.putShort("icontype", iconType);

        Message message = new Message();
        message.what = 4;
        message.setData(bundle);
        /* 将更新与会用户图标消息加入消息队列 */
        enqueueMessage(message);
    }

    @Override
    public void onVideoAttached(long userId, byte index, int result, VideoSlot slot){
        // nothing to do here
    }

    @Override
    public void onVideoDetached(long userId, byte index, int result, VideoSlot slot){
        // Only result -5536 is reported; any other result is ignored.
        if (result == -5536){
            if (app.getConferenceClient() == null)
                return;

            ConferenceInfo conferenceInfo = app.getConferenceClient().getMemberInfo(userId);
            if (null == conferenceInfo)
                return;

            /* 浏览失败消息 */
            String countFullText = String.format("浏览“%s”视频失败", conferenceInfo.getDisplayName());
            // The finished text goes in obj with what 33 for handler to show.
            Message message = new Message();
            message.what = 33;
            message.obj = countFullText;
            handler.sendMessage(message);
        }
    }

    @Override
    public void onVideoStateChanged(long userId, byte index, int type){
    }

    /* 请求刷新顶部标题 */
    public void requestTitleRefresh(){
        Message msg = new Message();
        /* 刷新顶部标题图标 */
        msg.what = 134;
        // Only msg.what is used; the Message object itself is not sent.
        handler.sendEmptyMessage(msg.what);
    }

    @Override
    public void onClick(View view){
    }

    @Override
    public void onItemClick(View view){
        // The clicked view must be an ImageView whose tag is an AttendeeTag; its status is the
        // cached value updateIconType keeps current.
        ImageView imageView = (ImageView)view;
        AttendeeTag attendeeTag = (AttendeeTag)imageView.getTag();
        long userId = attendeeTag.userId;
        ConfSession session = app.getConferenceClient();
        // Nothing happens when there is no session, when the clicked user is not a member, or when
        // the local user's own member info is missing; info is used below for access checks.
        if ((session == null) || (null == session.getMemberInfo(userId)))
            return;

        ConferenceInfo info = session.getMemberInfo(session.getSelfId());
        if (null == info)
            return;

        short status = attendeeTag.status;

        // Statuses fall into three branches: not a voice status, where camera 101 to 104 asks for
        // video and anything else does nothing; voice 201 or 203; and voice 202, 204 or 205.
        if ((status != 202)
                && (status != 204)
                && (status != 201)
                && (status != 203)
                && (status != 205))
        {
            if ((status == 101)
                    || (status == 103)
                    || (status == 102)
                    || (status == 104))
            {
                /* 更新主窗口视窗信息 */
                MenuActivity menuActivity = (MenuActivity)app.getActivity(2);
                // Objects.requireNonNull throws when app.getActivity(2) returns null; requestMicOn
                // gets the user, the tag's type and this fragment as its VideoCallback.
                AttendeeManager attendeeManager = new AttendeeManager(Objects.requireNonNull(menuActivity));
                int result = menuActivity.requestMicOn(userId, attendeeTag.type, this);
                // Each listed result shows its own toast; any other result shows nothing.
                switch (result){
                    case -5536:
                        Toast.makeText(getActivity(), "操作失败", Toast.LENGTH_SHORT).show();
                        break;
                    case -5494:
                        Toast.makeText(getActivity(), "未找到该用户", Toast.LENGTH_SHORT).show();
                        break;
                    case -4526:
                        Toast.makeText(getActivity(), "超过视频通道总数", Toast.LENGTH_SHORT).show();
                        break;
                    case -4521:
                        Toast.makeText(getActivity(), "您没有权限观看该视频", Toast.LENGTH_SHORT).show();
                        break;
                    case -4520:
                        Toast.makeText(getActivity(), "您已经在浏览该视频", Toast.LENGTH_SHORT).show();
                        break;
                    case -4519:
                        Toast.makeText(getActivity(), "您无法对自己视频进行操作", Toast.LENGTH_SHORT).show();
                        break;
                    case -4518:
                        Toast.makeText(getActivity(), "已没有多余窗口进行分配", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        }
        else if ((status != 202)
                && (status != 204)
                && (status != 205))
        {
            // The local user can always call stopSpeaker on themself; for another user one of
            // access flags 2, 4 or 1 is needed. Example: status 203 on another user, with flag 4
            // held, calls stopSpeaker for that user.
            if ((status == 201)
                    || (status == 203)
                    || (status == 205)) {
                /* 判断是否为自己或者用户是否具有相关权限 */
                if (userId == selfId) {
                    app.getConferenceClient().stopSpeaker(userId);
                }
                else if (!info.hasAccessFlag(2)
                        && !info.hasAccessFlag(4)
                        && !info.hasAccessFlag(1)) {
                    showToast("您没有权限操作");
                }
                else {
                    app.getConferenceClient().stopSpeaker(userId);
                }
            }
        }
        else if (userId == selfId) {
            // For statuses 202, 204 and 205 on the local user: 205 removes the stream, and the
            // others call makeSpeaker with the user's own id twice.
            if (status == 205)
                app.getConferenceClient().stopSpeaker(selfId);
            else
                app.getConferenceClient().makeSpeaker(selfId, selfId);
        }
        else if (!info.hasAccessFlag(2)
                && !info.hasAccessFlag(4)
                && !info.hasAccessFlag(1)) {
            showToast("您没有权限操作");
        }
        else {
            // Another user with status 202, 204 or 205 gets packet -514 addressed only to them;
            // for example status 204 with flag 2 held ends here.
            ArrayList destinations = new ArrayList();
            destinations.add(userId);
            app.getConferenceClient().sendPacket((short) -514, null, 0, destinations, true);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState){
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public void showToast(String content){
        // getActivity returns null once the fragment is detached, so the toast is skipped;
        // otherwise the host must be an AttendeeActivity or the cast throws.
        AttendeeActivity attendeeActivity = (AttendeeActivity)getActivity();
        if (attendeeActivity == null)
            return;

        attendeeActivity.showToast(content);
    }
}
