package com.zalsabex.wanghuimeeting.model;

import java.util.ArrayList;

public class SessionInfo {
    public long startTime = 0L;
    public short codec = -1;
    public short quality = -1;
    public short protocol = -1;
    public String label = "";
    public ArrayList entries = new ArrayList();

    public SessionInfo() {
        startTime = 0;

        codec = -1;
        quality = -1;
        protocol = -1;

        label = "";
    }

    public SessionInfo(SessionInfo sessionInfo) {
        startTime = sessionInfo.startTime;

        codec = sessionInfo.codec;
        quality = sessionInfo.quality;
        protocol = sessionInfo.protocol;

        // For a copy, label becomes a new String with equal text, while entries is a new list
        // holding the same element objects.
        label = new String(sessionInfo.label);

        entries.addAll(sessionInfo.entries);
    }
}
