package com.zalsabex.wanghuimeeting.fragment;

import android.view.View;

class RoomCancelListener implements View.OnClickListener {
    
    final RoomListFragment owner;
    
    RoomCancelListener(RoomListFragment roomlistfragment)
    {
        super();
        owner = roomlistfragment;
    }

    public void onClick(View view)
    {
        // Closes the waiting dialog and the entry progress and withdraws the pending entry request.
        owner.lockedDialog.dismiss();
        owner.progressLayout.setVisibility(View.INVISIBLE);
        owner.app.getConferenceClient().cancelEnterRoom();
    }
}
