package org.raltalor.collect.android.activities;

import android.app.Activity;

public class FormEntryActivity extends Activity {
}
