/*
 * Shows a toast naming the test key when run on a background thread.
 */
package com.renvorio.doforms.android.shippo;

import android.content.Context;
import android.os.Looper;

import com.renvorio.doforms.android.utilities.CommonUtils;

class TestKeyToastRunnable implements Runnable {
    
    final Context ctx;
    final String finalKey;

    TestKeyToastRunnable(Context ctx, String key) {
        super();
        this.ctx = ctx;
        this.finalKey = key;
    }

    @Override
    public void run() {
        // prepare gives this thread a message queue so the toast can be built there. It throws if
        // the thread already has a looper, and loop() then blocks this thread.
        Looper.prepare();   
        CommonUtils.getInstance().showCustomToast(ctx, " using test key "+finalKey);
        Looper.loop();
    }
}
