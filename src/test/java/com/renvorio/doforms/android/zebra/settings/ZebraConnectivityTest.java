/*
 * Opens ZebraConnectivity as an activity and presses its OK button with different entries,
 * checking through SettingsHelper what was saved and through toasts what was refused. The screen
 * is stored and closed only once the chosen connection has what it needs: a Bluetooth address, or
 * an ip and a valid port.
 */
package com.renvorio.doforms.android.zebra.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The Zebra printer settings screen, as the settings open it: saved only with a way to reach the printer. */
@RunWith(RobolectricTestRunner.class)
public class ZebraConnectivityTest {
	private ZebraConnectivity screen;
	private final List<View> views = new ArrayList<View>();
	private Button ok;

	@Before
	public void open() {
		// setup() takes the activity through create, start and resume, so its views exist.
		screen = Robolectric.buildActivity(ZebraConnectivity.class).setup().get();
		collect(screen.getWindow().getDecorView());
		for (View v : views) {
			// The exact class test skips subclasses of Button such as RadioButton; ok ends up as
			// the last plain Button in the tree.
			if (v.getClass() == Button.class) ok = (Button) v;
		}
	}

	/**
	 * Adds views depth first, parent before children, so list order is the layout order nth counts
	 * in.
	 */
	private void collect(View v) {
		views.add(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			collect(((ViewGroup) v).getChildAt(i));
		}
	}

	private <T extends View> T nth(Class<T> type, int n) {
		for (View v : views) {
			// n is compared before it is decremented, so n = 0 picks the first match and n = 2 the
			// third.
			if (type.isInstance(v) && n-- == 0) return type.cast(v);
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	@Test
	public void aNetworkPrinterIsSavedOnlyWithAnAddressAndAPortInRange() {
		nth(RadioButton.class, 1).performClick();
		nth(EditText.class, 1).setText("192.168.1.20");
		// 70000 is above 65535, the highest TCP port, so OK is refused.
		nth(EditText.class, 2).setText("70000");
		ok.performClick();
		assertFalse(screen.isFinishing());
		assertEquals("There is no ip address or port", ShadowToast.getTextOfLatestToast());
		// Still Bluetooth: the refused save stored nothing.
		assertTrue(SettingsHelper.isBluetooth(screen));

		nth(EditText.class, 2).setText("9100");
		ok.performClick();
		assertTrue(screen.isFinishing());
		assertFalse(SettingsHelper.isBluetooth(screen));
		assertEquals("192.168.1.20", SettingsHelper.getIp(screen));
		assertEquals("9100", SettingsHelper.getPort(screen));
	}

	@Test
	public void aBluetoothPrinterNeedsItsAddress() {
		// With nothing entered, OK is refused for lack of a Bluetooth address.
		ok.performClick();
		assertFalse(screen.isFinishing());
		assertEquals("There is no bluetooth address", ShadowToast.getTextOfLatestToast());

		nth(EditText.class, 0).setText("00:11:22:33:44:55");
		ok.performClick();
		assertTrue(screen.isFinishing());
		assertEquals("00:11:22:33:44:55", SettingsHelper.getBluetoothAddress(screen));
	}
}
