/*
 * Carries id, type and listener for MessageDispatcher codes 107, 108 and 111.
 */
package com.zalsabex.wanghuimeeting;

public class StreamMessage {
        final BrowseVideoManager manager;
        long id;
        byte type;
        VideoCallback listener;

        public StreamMessage(BrowseVideoManager manager) {
            this.manager = manager;
        }
}
