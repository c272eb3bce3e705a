/*
 * Fills the server form from the chosen entry in the application's server list, then closes the
 * popup. The host goes into ipEdit, port into the UDP field and secondPort into the TCP field.
 */
package com.zalsabex.wanghuimeeting;

import android.view.View;
import android.widget.AdapterView;

import com.base.surface.DeviceUtil;
import com.zalsabex.wanghuimeeting.application.ServerEntry;

import java.util.ArrayList;

class ServerListItemClickListener implements AdapterView.OnItemClickListener {
    final SwitchLoginServer server;

    ServerListItemClickListener(SwitchLoginServer server) {
        this.server = server;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        ArrayList<ServerEntry> entries = server.app.getServerEntries();
        if (entries != null) {
            // index is the clicked row and is taken to match the list's order. A null list or null
            // entry leaves the fields unchanged, but the popup still closes.
            ServerEntry entry = entries.get(index);
            if (entry != null) {
                server.ipEdit.setText(entry.host);
                server.udpPortEdit.setText(DeviceUtil.formatInt(entry.port));
                server.tcpPortEdit.setText(DeviceUtil.formatInt(entry.secondPort));
            }
        }
        server.ipPopup.dismiss();
    }
}
