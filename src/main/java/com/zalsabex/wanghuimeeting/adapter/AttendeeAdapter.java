/*
 * Backs the attendee list view. It keeps a cache of SessionInfo objects, merges updates into it by
 * userId, and binds each entry to a recycled row with a portrait, a name, and voice and camera
 * icons. bindAttendeeView reuses an AttendeeViewHolder stored as the row's tag. It gives each
 * child view its own AttendeeTag holding the userId and the status that chose its icon.
 * setStatusIcon maps status codes to drawables and starts or stops one shared fade animation.
 * Clicks on the voice and camera icons pass through onClick to the ItemClickListener, which gets
 * the clicked view and so its AttendeeTag. The update methods change only the cache, so callers
 * must notify the list view themselves.
 */
package com.zalsabex.wanghuimeeting.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.wanghuimeeting.R;
import com.zalsabex.wanghuimeeting.model.SessionInfo;

import java.util.ArrayList;

/**
 * {@link AttendeeAdapter}与会者列表适配器
 * */
public class AttendeeAdapter extends BaseAdapter implements View.OnClickListener{
    /**
     * One AlphaAnimation shared by every row. Because it is shared, binding any row with a mic
     * status of 201 to 204 calls stopBlink and cancels the blink on every icon that uses it.
     */
    private Animation fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
    /**
     * Used to inflate new rows in bindAttendeeView.
     */
    public Context context = null;
    
     /** 与会者数据缓存器 */ 
    private ArrayList attendees = new ArrayList();
    /** 与会者列表视口项点击事件监听器 */
    private ItemClickListener clickListener = null;
    
     /**
      * Sets up the shared animation once: a 500 ms linear fade from opaque to transparent.
      */
     public AttendeeAdapter(Context context, ItemClickListener clickListener) { 
        this.context = context;
        this.clickListener = clickListener;        
        if(fadeAnimation!=null)
        {
            fadeAnimation.setDuration(500);
            fadeAnimation.setInterpolator(new LinearInterpolator());
            // A repeat count of -1 repeats forever, and REVERSE fades back to opaque on each
            // cycle, so an icon running it pulses until it is cancelled.
            fadeAnimation.setRepeatCount(-1);
            fadeAnimation.setRepeatMode(Animation.REVERSE);
        }
    } 
   
     /**
      * Only acts while the animation is running. cancel stops it, and reset returns it to its
      * start state so a later startAnimation can run it again.
      */
     private void stopBlink()
     {
        
         if(fadeAnimation.hasEnded()==false)
         {
             fadeAnimation.cancel();
             fadeAnimation.reset(); 
         }
     }
   
    /**
     * 配置与会者列表视口项资源
     * @param convertView 视口缓存对象
     * @param sessionInfo 与会者信息对象
     * @return 视口对象
     * */
    public View bindAttendeeView(View convertView, SessionInfo sessionInfo) {
        // A null attendee gives no row view, and getView returns that null to the list.
        if (sessionInfo == null)
            return null; 
        AttendeeViewHolder vh = null;   
        // A fresh row starts with a null tag so that a new holder is created just below.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.attendeelistitem,
                    null);
            convertView.setTag(null); 
        }
 
        // A recycled row brings back its holder, with child views already looked up, so
        // findViewById runs only the first time a row is bound.
        vh = (AttendeeViewHolder) convertView.getTag(); 
        if (vh == null) { 
            vh = new AttendeeViewHolder();
            convertView.setTag(vh); 
        }

        // userId is the key for an attendee throughout this adapter: binding, removal and
        // merging all match on it.
        vh.userId = sessionInfo.userId;

        // 配置头像
        if (vh.portraitView == null) {
            vh.portraitView = (ImageView) convertView
                    .findViewById(R.id.im_portrait); 
            vh.portraitView.setTag(null);
        }

        // A recycled row still carries the previous attendee's tag, so every field is overwritten
        // below rather than only on creation.
        AttendeeTag tag = (AttendeeTag) vh.portraitView
                .getTag();

        if (tag == null) {
            tag = new AttendeeTag(this);
            vh.portraitView.setTag(tag);
        }

        tag.userId = sessionInfo.userId;
        // All four child tags get type 0 here, while a newly built tag starts at -1.
        tag.type = 0;
        // The role uses codes 1 to 4, which setStatusIcon turns into the admin, temporary admin or
        // common user icon.
        tag.status = sessionInfo.role;
        setStatusIcon(vh.portraitView, sessionInfo.role);

        // 配置名称
        if (vh.nameView == null) {
            vh.nameView = (TextView) convertView
                    .findViewById(R.id.tv_attendeename); 
            vh.nameView.setTag(null);
        }

        tag = (AttendeeTag) vh.nameView.getTag();
        
        if (tag == null) {
            tag = new AttendeeTag(this);
            vh.nameView.setTag(tag);
        }

        tag.userId = sessionInfo.userId;
        tag.type = 0;
        tag.status = 401; 
        // Set directly, so a null or empty name does not leave the previous row's text.
        vh.nameView.setText(sessionInfo.name);

        // 配置声音图标
        if (vh.voiceIcon == null) {
            vh.voiceIcon = (ImageView) convertView
                    .findViewById(R.id.im_voice);
            vh.voiceIcon.setTag(null);
            // The click listener is attached only once, when the view is first looked up. Recycled
            // rows keep it, and their clicks reach onClick.
            vh.voiceIcon.setOnClickListener(this);
        }

        tag = (AttendeeTag) vh.voiceIcon.getTag();

        if (tag == null) {
            tag = new AttendeeTag(this);
            vh.voiceIcon.setTag(tag);
        }

        tag.userId = sessionInfo.userId;
        tag.type = 0;
        tag.status = sessionInfo.voiceState;
        setStatusIcon(vh.voiceIcon, sessionInfo.voiceState);

        // 配置摄像头图标
        if (vh.cameraIcon == null) {
            vh.cameraIcon = (ImageView) convertView
                    .findViewById(R.id.im_camera);
            vh.cameraIcon.setTag(null);
            vh.cameraIcon.setOnClickListener(this);
        }

        tag = (AttendeeTag) vh.cameraIcon.getTag();
        if (tag == null) {
            tag = new AttendeeTag(this);
            vh.cameraIcon.setTag(tag);
        }

        tag.userId = sessionInfo.userId;
        tag.type = 0;         

        // The camera status is taken from the first element of cameraStates, which must be a Short
        // or the cast throws. With no camera states the status becomes -1 and the icon is cleared.
        if (sessionInfo.cameraStates != null && sessionInfo.cameraStates.size() > 0) {
            tag.status = (Short) sessionInfo.cameraStates.get(0);
            // Camera codes 101 to 104 choose the video status icons. Any other value leaves the
            // previous image in place.
            setStatusIcon(vh.cameraIcon, tag.status);
        } else { 
            tag.status = -1;
            vh.cameraIcon.setImageDrawable(null);
        }
        return convertView;
    }

    /**
     * Picks the drawable from the status code. Example: 205 sets the raise-hand image and starts
     * the shared blink, and 203 first stops the blink, then sets a mic image. Codes not listed,
     * such as 0 or -1, fall to default and change nothing, so the view keeps whatever image it
     * had.
     */
    public void setStatusIcon(ImageView statusIcon, short status) { 
        if(statusIcon==null)
        {
            return;
        }
            switch (status) {
            // 身份图标
            case 1:
            case 2:
                statusIcon.setImageResource(R.drawable.admin);
                break;
            case 3:
                statusIcon.setImageResource(R.drawable.temporaryadmin);
                break;
            case 4:
                statusIcon.setImageResource(R.drawable.usercommon);
                break;
            // 视频状态图标
            case 101:
                statusIcon.setImageResource(R.drawable.status_video_forbidden_browse);
                break;
            case 102:
                statusIcon.setImageResource(R.drawable.status_video_forbidden_notbrowse);
                break;
            case 103:
                statusIcon.setImageResource(R.drawable.status_video_open_browse);
                break;
            case 104:
                statusIcon.setImageResource(R.drawable.status_video_open_notbrowse);
                break;
            // 麦克风状态图标
            case 201:
                // The blink is cancelled before any mic image is shown, so a row that was raising
                // a hand stops pulsing.
                stopBlink();
                statusIcon.setImageResource(R.drawable.status_mic_mute_speak);
                break;
            case 202:
                stopBlink();
                statusIcon.setImageResource(R.drawable.status_mic_mute_notspeak);
                break;
            case 203:
                stopBlink();
                statusIcon.setImageResource(R.drawable.status_mic_notmute_speak);
                break;
            case 204:
                stopBlink();
                statusIcon.setImageResource(R.drawable.status_mic_notmute_notspeak);
                break;
            // 举手，图标闪烁
            case 205:
                statusIcon.setImageResource(R.drawable.attfragmentraisehand);
                // Starts the shared animation on this view. It keeps running until stopBlink
                // cancels it.
                statusIcon.startAnimation(fadeAnimation);
                break;
            default:
                break;
            }
    }

    /** 
     * 安全地设置与会者列表视口项文本内容
     * @param tv 文本对象
     * @param text 文本内容
     * */
    public void setTextSafely(TextView tv, String text) { 
        // Writes only non-empty text, so a null or empty string leaves the view's current text
        // unchanged.
        if (tv != null && text != null&&!text.isEmpty())
            tv.setText(text);
    }

    /**
     * 从与会者数据缓存器中移除指定会场 
     * @param id 会场标识
     * @return 是否移除成功
     * */
    public boolean removeAttendee(long id) {
        // Scans in list order and removes only the first entry with a matching userId. Returns
        // true whenever the cache exists, even if no match was found. Example: removing 7 from [5,
        // 9] leaves [5, 9] and still returns true.
        if (attendees != null) { 
            for (int i = 0; i < attendees.size(); i++) {
                if (((SessionInfo) attendees.get(i)).userId == id) {
                    attendees.remove(i);
                    break;
                }
            }

            return true;
        }
        
        return false;
    }

    /**
     * 更新指定与会者数据对象
     * @param attendee 与会者数据对象
     * @param updateTopOfList true,新增在列表头部，false,新增在列表底部
     * @return 是否更新成功
     * */
    public boolean updateAttendee(SessionInfo attendee, boolean updateTopOfList) {
        // A matching userId is replaced in place, so its position is kept. Otherwise the attendee
        // is inserted at the head or the tail. Example: [A(1), B(2)] updated with C(3) and
        // updateTopOfList true becomes [C, A, B]. A null attendee throws when its userId is read.
        if (attendees == null)
            return false;

        boolean bUpdate = false;

        for (int i = 0; i < attendees.size(); i++) {
            if (((SessionInfo) attendees.get(i)).userId == attendee.userId) {
                attendees.set(i, attendee); 
                bUpdate = true;
                break;
            }
        }

        if (!bUpdate) { 
            if (updateTopOfList)
                attendees.add(0, attendee);
            else
                attendees.add(attendee);
        }

        return true;
    }

    /**
     * 更新所有与会者数据对象
     * @param data 与会者数据对象列表
     * @param reload true,重新加载所有对象，false,增量加载对象
     * @return 是否更新成功
     * */
    public boolean updateAttendees(ArrayList data, boolean reload) {
        // Reload makes the cache an exact copy of data. Otherwise there are three passes: replace
        // entries whose userId appears in data, drop those that don't, then append the new ones.
        // Example: a cache of [1, 2, 3] and data of [3, 4] gives [3', 4], where 3' is data's
        // object.
        if (attendees == null)
            return true;

        if (reload) {
            attendees.clear();
            attendees.addAll(data);
        } else {
            ArrayList removeList = new ArrayList();

            for (int i = 0; i < attendees.size(); i++) {
                SessionInfo si = (SessionInfo) attendees.get(i);

                boolean bUpdate = false;

                for (int j = 0; j < data.size(); j++) {
                    if (((SessionInfo) data.get(j)).userId == si.userId) {
                        attendees.set(i, data.get(j));
                        bUpdate = true;
                        break;
                    }
                }

                if (!bUpdate)
                    removeList.add(si.userId);
            }

            for (int i = 0; i < removeList.size(); i++) {
                for (int j = 0; j < attendees.size(); j++) {
                    // removeList holds boxed Long ids, and the cast unboxes them so == compares
                    // numbers rather than object references.
                    if (((SessionInfo) attendees.get(j)).userId == (Long) removeList
                            .get(i))
                        attendees.remove(j); 
                }
            }

            // New entries are appended in data's order, after the attendees that survived.
            ArrayList addList = new ArrayList();

            for (int i = 0; i < data.size(); i++) {
                boolean add = true;

                for (int j = 0; j < attendees.size(); j++) {
                    if (((SessionInfo) attendees.get(j)).userId == ((SessionInfo) data
                            .get(i)).userId) {
                        add = false;
                        break;
                    }
                }

                if (add)
                    addList.add(data.get(i));
            } 

            for (int i = 0; i < addList.size(); i++) {
                attendees.add(addList.get(i));
            }
        }

        return true;
    }

    @Override
    public int getCount() {

        // getCount, getItem and getView all read the same cache, so the count always matches what
        // getView can bind.
        return attendees != null ? attendees.size() : 0;
    }

    @Override
    public Object getItem(int position) {

        // Positions past the end give null instead of throwing.
        return position < attendees.size() ? attendees.get(position) : null;
    }

    @Override
    public long getItemId(int position) {

        // The id is just the position, so it moves with an attendee whenever the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // An empty cache gives a null row.
        if (attendees == null||attendees.size()==0)
            return null;
        return bindAttendeeView(convertView, (SessionInfo) attendees.get(position));
    }
    
    @Override
    public void onClick(View v)
    {
        // Receives clicks only from the voice and camera icons, because those are the only views
        // that register this listener.
        if (clickListener != null)
            clickListener.onItemClick(v);
    }

}
