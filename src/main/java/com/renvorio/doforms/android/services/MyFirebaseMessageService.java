/*
 * Handles incoming Firebase Cloud Messaging messages. A message carrying a data payload is treated
 * as a dispatch status reply, and its reqID is passed to CommonUtils. A message with no data
 * triggers a dispatch download through GCMUtils, but only when a mobile key is stored.
 */
package com.renvorio.doforms.android.services;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.GCMUtils;
import com.renvorio.doforms.android.utilities.StringUtils;

public class MyFirebaseMessageService extends FirebaseMessagingService {
    private static final String TAG = MyFirebaseMessageService.class.getSimpleName();

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Get the token
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "onMessageReceived token: " + token);

        Log.d(TAG, "onMessageReceived From: " + remoteMessage.getFrom());

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "onMessageReceived Notification Body: " + remoteMessage.getNotification().getBody());
        }

        Log.d(TAG, "onMessageReceived data payload: " + remoteMessage.getData());

        // A data message without a non-empty reqID is ignored entirely; the download branch runs
        // only for messages whose data map is empty.
        if (remoteMessage.getData().size() > 0) {
            String reqId = remoteMessage.getData().get("reqID");
            if(!StringUtils.isNullOrEmpty(reqId)) {
                CommonUtils.getInstance().getDispatchStatusResult(reqId);
            }
        } else {
            if(!StringUtils.isNullOrEmpty(CommonUtils.getInstance().getMobileKey(this)))
                GCMUtils.downloadDispatchData(this);
        }
    }
}
