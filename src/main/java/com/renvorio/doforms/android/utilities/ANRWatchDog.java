/*
 * Watches the main thread for stalls and shows a centered "processing" toast while it stays
 * blocked. The watchdog thread posts a small increment task to the main looper, sleeps, and then
 * checks whether the shared tick value has changed; an unchanged tick means the main thread never
 * ran the task. Toasts are shown from a separate lazily created HandlerThread, because the main
 * looper is the one that is stuck. Interrupting the thread ends the loop, cancels the toast and
 * quits that looper.
 */
package com.renvorio.doforms.android.utilities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.renvorio.doforms.android.app.App;
import com.renvorio.powereqmobile.android.R;

/**
 * A background watchdog thread that detects ANR conditions and shows
 * a processing toast while the main thread is blocked.
 * <p/>
 * Usage: new ANRWatchDog().start()
 */
public class ANRWatchDog extends Thread {
    Dialog mProcessingDialog;

    private ANRWDSSeter seter = new ANRWDSSeter();

    /**
     * Bound to the main looper, so the posted seter only runs when the UI thread is free to
     * process messages.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Stays in 0..9 because of the modulo in seter; run only compares it for equality with the
     * value read before posting.
     */
    private int tick = 0;

    private final int interval;
    private Handler mUserLocationHandler = null;
    private HandlerThread toastThread;
    private Handler toastHandler;

    Context ctx;

    /**
     * Uses the application-wide context from App for inflating and showing the toast.
     */
    public ANRWatchDog(int timeoutInterval) {
        this(App.getContext(), timeoutInterval);
    }

    public ANRWatchDog(Context ctx, int timeoutInterval) {
        this.ctx = ctx;
        this.interval = timeoutInterval;
    }

    /**
     * Default timeout of 5000 ms between checks.
     */
    public ANRWatchDog(){
        this(5000);
    }

    @Override
    public synchronized void start() {
        Log.e("ANRWatchDog", "ANRWatchDog start");
        super.start();
    }

    /**
     * Interrupts the watchdog thread.
     */
    @Override
    public void interrupt() {
        Log.e("ANRWatchDog", "ANRWatchDog interrupt and quit looper");
        super.interrupt();

    }

    @Override
    public void run() {
        while (true) {
            try {
                int lastTick = tick;
                handler.post(seter);
                // While no toast has been shown since the last cancel, the check waits the full
                // interval; after one, it waits 3000 ms so the toast is re-shown sooner. With the
                // default, that is 5000 ms first and then 3000 ms per check.
                if(count == 0)
                    Thread.sleep(interval);
                else
                    Thread.sleep(3000);

                // tick not advanced: the main thread is blocked
                if (tick == lastTick) {
                    Log.e("ANRWatchDog","ANRWatchDog ANR DETECTED");
                    // Created on the first detection and reused for every later one, giving the
                    // toast a working looper of its own.
                    if (toastThread == null) {
                        toastThread = new HandlerThread("ANRWatchDogToast");
                        toastThread.start();
                        toastHandler = new Handler(toastThread.getLooper());
                    }
                    toastHandler.post( new Runnable() {
                        public void run() {
                            try{
                                ANRWatchDog.this.createToast();
                                Log.i("ANRWatchDog","ANRWatchDog show Toast runs: " + count);
                            }
                            catch(Exception ex)
                            {
                                ex.printStackTrace();
                            }
                            catch(Error err)
                            {
                                err.printStackTrace();
                            }
                        }
                    } );// the toast is shown on its own looper thread
                }

            } catch (InterruptedException e) {
                // Only Thread.sleep throws this here, so an interrupt takes effect at the current
                // or next sleep.
                Log.e("ANRWatchDog","ANRWatchDog InterruptedException");
                cancelToasts();
                if (toastThread != null) {
                    // quitSafely needs API 18; older versions fall back to quit, which drops
                    // pending messages.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                        toastThread.quitSafely();
                    else
                        toastThread.quit();
                }
                Log.e("ANRWatchDog","ANRWatchDog ends");
                return;
            }
        }
    }

    void createDialog() {
        mProcessingDialog = new Dialog(ctx, R.style.FullHeightDialog);
        mProcessingDialog.setContentView(R.layout.processing_dialog);
        mProcessingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back and outside taps cannot close it; the long-click handler below is the only way to
        // dismiss it.
        mProcessingDialog.setCancelable(false);

        //To dismiss processing dialog box, long click on progress bar
        ProgressBar pb_processing = (ProgressBar) mProcessingDialog.findViewById(R.id.progress_bar);

        pb_processing.setOnLongClickListener( new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
                mProcessingDialog.dismiss();
                Log.d("ANRWatchDog", "onLongClick dismiss mProcessingDialog");
                return true;
            }
        });

    }

    /**
     * Counts toasts shown since the last cancel; run reads it to pick the sleep length, and
     * cancelToasts resets it to zero.
     */
    int count;

    Toast customToast;
    private void createToast(){
        // A toast that already exists is cancelled and shown again, reusing the same inflated view
        // rather than inflating a new one.
        if(customToast != null)
            customToast.cancel();
        else{
            LayoutInflater inf = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customToastroot = inf.inflate(R.layout.processing_dialog, null);
            customToast = new Toast(ctx);
            customToast.setView(customToastroot);
            customToast.setDuration(Toast.LENGTH_LONG);
            customToast.setGravity(Gravity.CENTER,0,0);
        }

        customToast.show();
        count++;
    }

    /**
     * Cancel Toast.
     **/
    public void cancelToasts(){
        Log.i("ANRWatchDog", "ANRWatchDog cancelToast");
        if(customToast != null) {
            customToast.cancel();
            // Reset only when a toast exists; with no toast, count has never been raised.
            count = 0;
        }
    }


    private class ANRWDSSeter implements Runnable {
        @Override
        public void run() {
            // Runs on the main thread, so each tick change shows that the main looper processed a
            // message.
            tick = (tick + 1) % 10;
        }
    }
}
