/*
 * Runs the device app under Robolectric with the shadows named in Config, against a local server
 * started once for the class from a temporary store. The single test opens the main menu, switches
 * to the Notices tab, dismisses the first row and checks that one notice remains and the tab stays
 * selected.
 */
package com.renvorio.doforms.android.activities;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.renvorio.doforms.android.Screens;
import com.renvorio.powereqmobile.android.R;

import java.io.File;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import server.Server;

/** The Notices tab of a registered device whose account has two current notices. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Group.class, RealTabs.Manager.class })
public class NoticesListActivityTest {
	// Shared by all tests in the class; created in startServer and kept until stopServer.
	private static File store;
	private static Server backend;
	private ActivityController<StartUpSignUpActivity> start;
	private ActivityController<NavBarStyleMainActivity> menu;

	@BeforeClass
	public static void startServer() throws Exception {
		store = Registered.store("");
		// Adds notice N2 with a title and an update date to the account's notices in the store.
		Registered.write(store, "accounts/Acme/notices/N2.properties", "Title=Safety\nupdateDate=2024-03-05\n");
		// The server is started after the store is written, so it sees the notice from its first
		// request.
		backend = Server.start(store, 443);
	}

	@AfterClass
	public static void stopServer() {
		backend.stop();
	}

	@After
	public void close() {
		// Closes the menu activity before the start activity, the reverse of the order they were
		// created in.
		menu.pause().stop().destroy();
		start.pause().stop().destroy();
	}

	@Test
	public void aDismissedNoticeLeavesTheOtherInTheList() throws Exception {
		Registered.connect();
		start = Registered.start();
		// The main menu is built from the activity that the start screen launched next.
		menu = Registered.mainMenu(Registered.nextStarted(start.get()));
		Screens.tab(menu.get(), menu.get().getString(R.string.nav_bar_notice)).performClick();
		NoticesListActivity notices = (NoticesListActivity) menu.get().getLocalActivityManager().getCurrentActivity();
		ListView list = notices.getListView();
		assertEquals(2, list.getCount());

		// A null convertView makes the adapter build a fresh view for row 0, whose dismiss button
		// is then clicked.
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.dismiss_button).performClick();
		assertEquals(1, list.getCount());
		// After the dismissal the current tab is still the Notices tab.
		assertEquals("Notices", menu.get().getTabHost().getCurrentTabTag());
	}
}
