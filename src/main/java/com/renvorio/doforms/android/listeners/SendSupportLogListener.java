/*
 * Single completion callback that receives a string-list result after data is sent.
 */
package com.renvorio.doforms.android.listeners;

import java.util.ArrayList;

public interface SendSupportLogListener {
	void sendComplete(ArrayList<String> result);
}
