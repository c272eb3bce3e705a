/*
 * Backs the meeting room list. It caches RoomAttr objects, merges updates by room id in
 * updateRooms, and binds each room into a recycled row through a RoomViewHolder. getView compares
 * the room's expiry time with the current clock to choose the row's colours, then fills in the
 * member count, name, lock state, password icon and meeting mode. Each newly inflated row gets a
 * RoomTouchListener for press highlighting, so getView resets the background on every bind.
 */
package com.zalsabex.wanghuimeeting.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.base.config.message.RoomAttr;
import com.example.wanghuimeeting.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

/**
 * {@link RoomListAdapter}会议列表适配器
 * */
public class RoomListAdapter extends BaseAdapter {
    /** 上下文对象 */
    private Context context = null;
    /** 会场数据缓存器 */
    private LinkedList rooms = new LinkedList();
     

    /**
     * The context is used only to inflate new rows in getView.
     */
    public RoomListAdapter(Context context) {
        this.context = context;
    }

    /**
     * 更新所有会场数据对象
     * @param data 会场数据对象列表
     * @param reload true,重新加载所有对象，false,增量加载对象
     * @return 是否更新成功
     * */
    public boolean updateRooms(LinkedList data, boolean reload) {
        // Merges rooms keyed by getRoomId() in the same three passes as the attendee merge: replace,
        // remove missing, append new at the end.
        if (rooms == null)
            return true;

        // Reload copies data as it stands, including its order and any duplicate ids.
        if (reload) {
            rooms.clear();
            rooms.addAll(data);
        } else {
            LinkedList removeList = new LinkedList();

            for (int i = 0; i < rooms.size(); i++) {
                RoomAttr room = (RoomAttr) rooms.get(i);

                boolean bUpdate = false;

                for (int j = 0; j < data.size(); j++) {
                    if (((RoomAttr) data.get(j)).getRoomId() == room.getRoomId()) {
                        rooms.set(i, data.get(j));
                        bUpdate = true;
                        break;
                    }
                }

                if (!bUpdate)
                    removeList.add(room.getRoomId());
            }

            for (int i = 0; i < removeList.size(); i++) {
                for (int j = 0; j < rooms.size(); j++) {
                    // The ids in removeList were boxed from getRoomId(), and the cast to Integer
                    // unboxes them so == compares values.
                    if (((RoomAttr) rooms.get(j)).getRoomId() == (Integer) removeList
                            .get(i))
                        rooms.remove(j);
                }
            }

            LinkedList addList = new LinkedList();

            for (int i = 0; i < data.size(); i++) {
                boolean add = true;

                for (int j = 0; j < rooms.size(); j++) {
                    if (((RoomAttr) rooms.get(j)).getRoomId() == ((RoomAttr) data
                            .get(i)).getRoomId()) {
                        add = false;
                        break;
                    }
                }

                if (add)
                    addList.add(data.get(i));
            }

            // Rooms that are new to the cache go at the end, in data's order.
            for (int i = 0; i < addList.size(); i++)
                rooms.add(addList.get(i));
        }

        return true;
    }

    @Override
    public int getCount() {
        return rooms != null ? rooms.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position gives null instead of throwing.
        return rooms != null && rooms.size() > position ? rooms
                .get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it is not tied to a room and changes when rooms move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (rooms == null || rooms.size() < position)
            return null;

        RoomAttr room = (RoomAttr) rooms.get(position);

        // A null entry in the cache gives no row.
        if (room == null)
            return null;

        if (convertView == null) {
            convertView = View.inflate(context, R.layout.roomlistitem, null);
            convertView.setTag(null);
            // The touch listener is attached only to newly inflated rows, and recycled rows keep
            // theirs.
            convertView.setOnTouchListener(new RoomTouchListener(this));
        }

        // All child views are looked up once per row and cached in the holder.
        RoomViewHolder vh = (RoomViewHolder) convertView.getTag();
        if (vh == null) {
            vh = new RoomViewHolder();
            vh.leftBar = convertView.findViewById(R.id.im_left);// 左侧的背景区域
            vh.peopleNumberView = (TextView) convertView
                    .findViewById(R.id.tv_peoplenumber);
            vh.roomNumberView = (TextView) convertView
                    .findViewById(R.id.tv_roomnumber);
            vh.meetingModeView = (TextView) convertView
                    .findViewById(R.id.tv_meetingmode);
            vh.lockIcon = (ImageView) convertView.findViewById(R.id.im_roomlock);
            vh.endTimeView = (TextView) convertView.findViewById(R.id.tv_meetingendtime);
            vh.lockStateView = (TextView) convertView.findViewById(R.id.lockstate);
            vh.rootLayout = (LinearLayout) convertView.findViewById(R.id.root);
            convertView.setTag(vh);
        }

        vh.roomId = room.getRoomId();//作为我们会场ID

        // A recycled row may still carry the touch highlight, so its background is reset to white
        // on every bind.
        convertView.setBackgroundColor(Color.WHITE );//修改颜色为 白色
        
        // 根据endtime设置颜色，标示该会场的状态与颜色
        long now = System.currentTimeMillis();
        // The expire time is taken as seconds. Casting to long before multiplying by 1000 avoids
        // int overflow: 3,000,000 seconds becomes 3,000,000,000 ms, which is beyond int's range of
        // about 2.1 billion.
        long endLong = (long) room.getExpireTime() * 1000;
        Date date = new Date(endLong);
        // The formatter uses the device's default time zone.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String endTime = format.format(date);
        String strdate = "到期时间 ："+ endTime;

        // An unexpired room gets black text. An expired room gets a red end time, gray text and a
        // struck-through name. setFlags replaces all paint flags, so the ANTI_ALIAS_FLAG branch
        // also removes a strike-through left on a recycled row.
        if (now < endLong) {
            vh.endTimeView.setTextColor(Color.BLACK);
            vh.endTimeView.setText(strdate);
            vh.peopleNumberView.setTextColor(Color.BLACK);
            vh.roomNumberView.setTextColor(Color.BLACK);
            vh.roomNumberView.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
            vh.lockStateView.setTextColor(Color.BLACK);
            vh.meetingModeView.setTextColor(Color.BLACK);
            vh.leftBar.setBackgroundColor(Color.WHITE);
        } else {
            vh.endTimeView.setText(strdate);
            vh.endTimeView.setTextColor(Color.RED);
            vh.leftBar.setBackgroundColor(Color.WHITE);
            vh.peopleNumberView.setTextColor(Color.GRAY);
            vh.roomNumberView.setTextColor(Color.GRAY);
            vh.roomNumberView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            vh.lockStateView.setTextColor(Color.GRAY);
            vh.meetingModeView.setTextColor(Color.GRAY);
        }

        // 在线人数大于0时显示为红色
        if (room.getMemberCount() > 0)
            vh.peopleNumberView.setTextColor(Color.RED);
        else if (now < endLong)
            vh.peopleNumberView.setTextColor(Color.BLACK);

        // 设置展示效果
        vh.peopleNumberView.setText(room.getMemberCount() + "/"
                + room.getMaxMembers());
        // Concatenating with "" shows a null name as the text "null" instead of throwing.
        vh.roomNumberView.setText(room.getRoomName()+"");
         // lockState 0 means unlocked, and any other value means locked.
         if (room.getLockState() == 0)
         {
             vh.lockStateView.setText("锁定状态：未锁定");
         }
         else
         {
             vh.lockStateView.setText("锁定状态：已锁定");
         }

         // The passwordFlag must hold a decimal integer, or parseInt throws NumberFormatException. Only 1
         // shows the lock icon, and INVISIBLE keeps its layout space.
         if(Integer.parseInt(room.getPasswordFlag()) == 1)
         {
             vh.lockIcon.setVisibility(View.VISIBLE);
         }
         else
         {
             vh.lockIcon.setVisibility(View.INVISIBLE);
         }

         // meetingMode 0 means free discussion, and any other value means centralized management.
         if (room.getMeetingMode() == 0) // 自由讨论
        {
            vh.meetingModeView.setText("会议模式：自由讨论");
        }
        else
        // 集中管理
        {
            vh.meetingModeView.setText("会议模式：集中管理");

        }

        return convertView;
    }
}
