/*
 * Video change data passed to applyRemoteChange for code 113; it starts at width 1, height 11 and
 * enabled.
 */
package com.zalsabex.wanghuimeeting;

class PendingVideo {
    final BrowseVideoManager owner;
    long id;
    byte type;
    int width;
    int height;
    boolean enabled;

    PendingVideo(BrowseVideoManager manager) {
        owner = manager;
        id = 0;
        type = 0;
        width = 1;
        height = 11;
        enabled = true;
    }
}
