/*
 * Callbacks reporting index-of-total progress, then a final string-list result once testing
 * completes.
 */
package com.renvorio.doforms.android.listeners;

import java.util.ArrayList;

public interface TestAccountListener {
	void testComplete(ArrayList<String> result);
	void progressUpdate(int i, int total);
}
