// Stand-in for the support library's FragmentManager: keeps the activity's fragments and moves each one to the
// activity's state, creating its view inside its container and removing it again.
package android.support.v4.app;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class FragmentManager {
    private final FragmentActivity mActivity;
    /** Slots of removed fragments stay null so that request codes keep pointing at the right one. */
    private final ArrayList<Fragment> mActive = new ArrayList<Fragment>();
    private int mCurState = Fragment.INITIALIZING;

    FragmentManager(FragmentActivity activity) {
        mActivity = activity;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    void replace(int containerId, Fragment f) {
        for (Fragment old : new ArrayList<Fragment>(mActive)) {
            if (old != null && old != f && old.mContainerId == containerId) remove(old);
        }
        if (!mActive.contains(f)) add(f, containerId, null);
    }

    /** Adds the fragment, or attaches it again, with its view inside the given container. */
    void show(Fragment f, ViewGroup container) {
        if (!mActive.contains(f)) {
            add(f, container.getId(), container);
        } else {
            f.mDetached = false;
            f.mContainer = container;
            moveToState(f);
        }
    }

    private void add(Fragment f, int containerId, ViewGroup container) {
        f.mContainerId = containerId;
        f.mContainer = container;
        f.mDetached = false;
        mActive.add(f);
        moveToState(f);
    }

    void detach(Fragment f) {
        if (!mActive.contains(f)) return;
        f.mDetached = true;
        moveToState(f);
    }

    void remove(Fragment f) {
        int i = mActive.indexOf(f);
        if (i < 0) return;
        mActive.set(i, null);
        moveToState(f);
    }

    void dispatch(int state) {
        mCurState = state;
        for (Fragment f : new ArrayList<Fragment>(mActive)) {
            if (f != null) moveToState(f);
        }
    }

    int requestCodeFor(Fragment f, int requestCode) {
        if ((requestCode & 0xffff0000) != 0) throw new IllegalArgumentException("Can only use lower 16 bits for requestCode");
        return ((mActive.indexOf(f) + 1) << 16) | requestCode;
    }

    Fragment fragmentFor(int requestCode) {
        int index = (requestCode >> 16) - 1;
        return index >= 0 && index < mActive.size() ? mActive.get(index) : null;
    }

    private void moveToState(Fragment f) {
        int target = !mActive.contains(f) ? Fragment.INITIALIZING
                : f.mDetached ? Math.min(mCurState, Fragment.CREATED) : mCurState;
        while (f.mState < target) {
            switch (f.mState) {
                case Fragment.INITIALIZING:
                    f.mActivity = mActivity;
                    f.onAttach(mActivity);
                    // onCreate always gets null, as does onCreateView below; the support class
                    // passes the saved state when it restores a fragment.
                    f.onCreate(null);
                    break;
                case Fragment.CREATED:
                    ViewGroup container = f.mContainer;
                    if (container == null && f.mContainerId != 0) {
                        container = (ViewGroup) mActivity.findViewById(f.mContainerId);
                        if (container == null) throw new IllegalArgumentException("No view found for id 0x" + Integer.toHexString(f.mContainerId) + " for fragment " + f);
                    }
                    f.mView = f.onCreateView(mActivity.getLayoutInflater(), container, null);
                    if (f.mView != null && container != null) container.addView(f.mView);
                    f.onActivityCreated(null);
                    break;
                case Fragment.ACTIVITY_CREATED:
                    f.onStart();
                    break;
                case Fragment.STARTED:
                    f.onResume();
                    break;
            }
            f.mState++;
        }
        // On the way down no onPause, onDestroyView or onDetach is called, unlike the support
        // class, which calls each; the view is only taken out of its parent.
        while (f.mState > target) {
            switch (f.mState) {
                case Fragment.STARTED:
                    f.onStop();
                    break;
                case Fragment.ACTIVITY_CREATED:
                    View v = f.mView;
                    if (v != null && v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
                    f.mView = null;
                    break;
                case Fragment.CREATED:
                    f.onDestroy();
                    f.mActivity = null;
                    break;
            }
            f.mState--;
        }
    }
}
