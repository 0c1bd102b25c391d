// Stand-in for the support library's FragmentActivity: an Activity that moves its fragments through its own lifecycle.
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FragmentActivity extends Activity {
    final FragmentManager mFragments = new FragmentManager(this);

    public FragmentManager getSupportFragmentManager() {
        return mFragments;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No fragments are saved to or restored from the Bundle, unlike the support class, which
        // recreates them after the activity is recreated.
        mFragments.dispatch(Fragment.CREATED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mFragments.dispatch(Fragment.STARTED);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        mFragments.dispatch(Fragment.RESUMED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mFragments.dispatch(Fragment.STARTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mFragments.dispatch(Fragment.ACTIVITY_CREATED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mFragments.dispatch(Fragment.INITIALIZING);
    }

    /** Results of requests made by a fragment carry its index in the upper 16 bits. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Fragment f = mFragments.fragmentFor(requestCode);
        if (f != null) f.onActivityResult(requestCode & 0xffff, resultCode, data);
        else if ((requestCode >> 16) == 0) super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Fragment f = mFragments.fragmentFor(requestCode);
        if (f != null) f.onRequestPermissionsResult(requestCode & 0xffff, permissions, grantResults);
        else if ((requestCode >> 16) == 0) super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
