/*
 * Measures wall-clock time between start and end and logs it in seconds under the stored function
 * name; the constructor already starts the clock.
 */
package com.renvorio.doforms.android.utilities;

import android.util.Log;

import java.util.Date;

public class ElapseTime {
    Date ellapedTime;
    String functionName = "";
    public ElapseTime(String functionName) {
        this.functionName = functionName;
        start();
    }
    public void start(String fNname) {
        functionName = fNname;
        ellapedTime = new Date();
    }

    public void start() {
        ellapedTime = new Date();
    }
    public void end() {
        Date curr = new Date();
        // Milliseconds are divided by 1000, so 1500 ms is logged as 1.5.
        float temp = ((float)(curr.getTime() - ellapedTime.getTime()))/1000;
        Log.i("ElapseTime", "ELAPSED TIME: "+functionName+": "+temp+" second(s)");
    }
}
