package com.zalsabex.wanghuimeeting.model;

import java.util.ArrayList;

public class SessionInfo {
    public long userId = 0L;
    public short codec = -1;
    public short quality = -1;
    public short protocol = -1;
    public String name = "";
    public ArrayList entries = new ArrayList();

    public SessionInfo() {
        userId = 0;

        codec = -1;
        quality = -1;
        protocol = -1;

        name = "";
    }

    public SessionInfo(SessionInfo sessionInfo) {
        userId = sessionInfo.userId;

        codec = sessionInfo.codec;
        quality = sessionInfo.quality;
        protocol = sessionInfo.protocol;

        // For a copy, name becomes a new String with equal text, while entries is a new list
        // holding the same element objects.
        name = new String(sessionInfo.name);

        entries.addAll(sessionInfo.entries);
    }
}
