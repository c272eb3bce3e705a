package com.zalsabex.wanghuimeeting.model;

import java.util.ArrayList;

public class SessionInfo {
    public long userId = 0L;
    public short role = -1;
    public short voiceState = -1;
    public short protocol = -1;
    public String name = "";
    public ArrayList cameraStates = new ArrayList();

    public SessionInfo() {
        userId = 0;

        role = -1;
        voiceState = -1;
        protocol = -1;

        name = "";
    }

    public SessionInfo(SessionInfo sessionInfo) {
        userId = sessionInfo.userId;

        role = sessionInfo.role;
        voiceState = sessionInfo.voiceState;
        protocol = sessionInfo.protocol;

        // For a copy, name becomes a new String with equal text, while cameraStates is a new
        // list holding the same element objects.
        name = new String(sessionInfo.name);

        cameraStates.addAll(sessionInfo.cameraStates);
    }
}
