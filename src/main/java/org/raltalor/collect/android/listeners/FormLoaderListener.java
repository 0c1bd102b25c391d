package org.raltalor.collect.android.listeners;

/**
 * Told by FormLoaderTask when a form has been loaded; the result is what doInBackground returned.
 */
public interface FormLoaderListener {
    /**
     * Callers must check the type of result before using it.
     */
    void loadingComplete(Object result);
}
