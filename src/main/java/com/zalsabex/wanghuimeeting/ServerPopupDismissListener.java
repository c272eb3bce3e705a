/*
 * When the server list popup closes, resets ipEdit's compound drawables: the list-more icon on the
 * right, the underline drawable at the bottom, and none on the left or top.
 */
package com.zalsabex.wanghuimeeting;

import android.widget.PopupWindow;

import com.example.wanghuimeeting.R;

class ServerPopupDismissListener implements PopupWindow.OnDismissListener {
    final SwitchLoginServer server;

    ServerPopupDismissListener(SwitchLoginServer server) {
        this.server = server;
    }

    @Override
    public void onDismiss() {
        server.ipEdit.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                server.getResources().getDrawable(R.drawable.ic_list_more),
                server.getResources().getDrawable(R.drawable.edittext_line)
        );
    }
}
