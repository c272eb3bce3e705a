/*
 * Turns a tap on a room-list row into a join attempt for the room id held by the row view's
 * RoomViewHolder tag.
 */
package com.zalsabex.wanghuimeeting.fragment;

import android.view.View;
import android.widget.AdapterView;

import com.zalsabex.wanghuimeeting.adapter.RoomViewHolder;

class RoomItemClickListener implements AdapterView.OnItemClickListener {
    final RoomListFragment owner;
    
    RoomItemClickListener(RoomListFragment roomlistfragment)
    {
        super();
        owner = roomlistfragment;
    }

    public void onItemClick(AdapterView adapterview, View view, int i, long l)
    {
        // The tag must be a RoomViewHolder. Any other tag makes this cast throw.
        RoomViewHolder roomViewHolder = (RoomViewHolder)view.getTag();
        owner.joinRoom(roomViewHolder.roomId);
    }

}
