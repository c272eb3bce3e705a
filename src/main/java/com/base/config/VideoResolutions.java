/*
 * Turns a small resolution index into a pixel size.
 */
package com.base.config;

public class VideoResolutions
{
    /**
     * The argument is an index, not a width: 0 to 3 give 320x240, 640x480, 1280x720 and 1920x1080,
     * and any other value falls back to 320x240. Each call returns a new Resolution.
     */
    public static Resolution getResolution(int videoWidth)
    {
        Resolution videoResolution = new Resolution();
        switch(videoWidth)
        {
        case 0:
           	videoResolution.width = 320;
            videoResolution.height = 240;
            break;
        case 1:
            videoResolution.width = 640;
            videoResolution.height = 480;
            break;
        case 2:
            videoResolution.width = 1280;
            videoResolution.height = 720;
            break;
        case 3:
        	videoResolution.width = 1920;
        	videoResolution.height = 1080;
        	break;
        default:
        	videoResolution.width = 320;
        	videoResolution.height = 240;
        	break;
        }
		return videoResolution ;
    }
}
