/*
 * Callbacks to poll whether a download is cancelled and to receive response headers and the status
 * code.
 */
package com.renvorio.doforms.android.listeners;

import java.util.List;
import java.util.Map;

public interface DownloadFileListener {
    public boolean isDownloadCancelled();

    public void setHeader(Map<String, List<String>> header);

    public void setResponseCode(int responseCode);
}
