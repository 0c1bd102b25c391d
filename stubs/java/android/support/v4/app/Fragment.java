// Stand-in for the support library's Fragment: the lifecycle calls, view and host access that the app's fragments use.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    static final int INITIALIZING = 0, CREATED = 1, ACTIVITY_CREATED = 2, STARTED = 3, RESUMED = 4;

    transient int mState = INITIALIZING;
    transient FragmentActivity mActivity;
    transient View mView;
    transient ViewGroup mContainer;
    transient int mContainerId;
    transient boolean mDetached;

    /**
     * Of the framework's callbacks, onPause, onDestroyView and onDetach are never called here,
     * unlike the support Fragment.
     */
    public void onAttach(Activity activity) {}

    public void onCreate(Bundle savedInstanceState) {}

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onActivityCreated(Bundle savedInstanceState) {}

    public void onStart() {}

    public void onResume() {}

    public void onStop() {}

    public void onDestroy() {}

    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

    public final FragmentActivity getActivity() {
        return mActivity;
    }

    public Context getContext() {
        return mActivity;
    }

    public View getView() {
        return mView;
    }

    public final Resources getResources() {
        if (mActivity == null) throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        return mActivity.getResources();
    }

    public final String getString(int resId) {
        return getResources().getString(resId);
    }

    public final String getString(int resId, Object... formatArgs) {
        return getResources().getString(resId, formatArgs);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        if (mActivity == null) throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        mActivity.startActivityForResult(intent, mActivity.mFragments.requestCodeFor(this, requestCode));
    }

    public final void requestPermissions(String[] permissions, int requestCode) {
        if (mActivity == null) throw new IllegalStateException("Fragment " + this + " not attached to Activity");
        mActivity.requestPermissions(permissions, mActivity.mFragments.requestCodeFor(this, requestCode));
    }
}
