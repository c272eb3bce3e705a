package com.zalsabex.wanghuimeeting;

import android.view.SurfaceView;

/**
 * A new slot starts visible, with video enabled and no views. id, quality and name keep their
 * defaults.
 */
public class VideoSlot {
        public long id;
        public SurfaceView videoView;
        public SurfaceView waveView;
        public boolean visible;
        public byte quality;
        public boolean videoEnabled;
        public String name;
        final MenuActivity activity;

        public VideoSlot(MenuActivity activity){
            this.activity=activity;
            videoView = null;
            waveView = null;
            visible = true;
            videoEnabled = true;
        }
    };
