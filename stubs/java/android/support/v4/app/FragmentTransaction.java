// Stand-in for the support library's FragmentTransaction: replace/remove, carried out by FragmentManager on commit.
package android.support.v4.app;

import java.util.ArrayList;

public class FragmentTransaction {
    private final FragmentManager mManager;
    private final ArrayList<Runnable> mOps = new ArrayList<Runnable>();
    private boolean mCommitted;

    FragmentTransaction(FragmentManager manager) {
        mManager = manager;
    }

    public FragmentTransaction replace(final int containerViewId, final Fragment fragment) {
        mOps.add(new Runnable() {
            public void run() {
                mManager.replace(containerViewId, fragment);
            }
        });
        return this;
    }

    public FragmentTransaction remove(final Fragment fragment) {
        mOps.add(new Runnable() {
            public void run() {
                mManager.remove(fragment);
            }
        });
        return this;
    }

    /** Runs the operations now; returns -1 as nothing goes on a back stack. */
    public int commit() {
        if (mCommitted) throw new IllegalStateException("commit already called");
        mCommitted = true;
        for (Runnable op : mOps) op.run();
        return -1;
    }
}
