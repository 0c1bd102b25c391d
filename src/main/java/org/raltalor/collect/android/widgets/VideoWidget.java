package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.provider.MediaStore;

/**
 * Records a video with the device's camera and plays it back; it works as the audio widget does,
 * with the video capture action, the video type and its own request code.
 */
public class VideoWidget extends AudioWidget {

    public VideoWidget(Context context, String instancePath) {
        super(context, instancePath);
        // Set after the super constructor, replacing the audio values. capture and play read these
        // fields only when clicked.
        mCaptureIntent = MediaStore.ACTION_VIDEO_CAPTURE;
        mMediaType = "video/*";
        mRequestCode = 4;
        mMediaPrefix = "V";
    }
}
