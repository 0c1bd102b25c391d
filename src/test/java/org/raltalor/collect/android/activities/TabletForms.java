package org.raltalor.collect.android.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvorio.doforms.android.activities.NavBarStyleMainActivity;
import com.renvorio.doforms.android.activities.Registered;
import com.renvorio.doforms.android.activities.StartUpSignUpActivity;
import com.renvorio.doforms.android.tablet.activities.TabletProjectFormChooserList;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.elrovex.form.api.FormEntryModel;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.Server;

/**
 * A large-screen user's way to a form: the server replacement holds account Acme with the given
 * forms, the device connects, the app starts, the Forms tab shows the form grid and a tap on a
 * form's cell starts form entry by its action, which is resolved as Android does. Tests need
 * {@code @Config(qualifiers = "xlarge-land")} with the RealTabs shadows.
 */
public final class TabletForms implements AutoCloseable {
	public final File store;
	private final Server server;
	private final List<ActivityController<?>> shown = new ArrayList<ActivityController<?>>();
	private ActivityController<? extends FormEntryActivity> form;

	/** forms: store path under accounts/Acme/forms (Project/Key.xml), then the XForm text, in pairs */
	public TabletForms(String... forms) throws Exception {
		store = Registered.store("");
		// Arguments come in pairs of path and text. An odd count throws on forms[i + 1].
		for (int i = 0; i < forms.length; i += 2) {
			Registered.write(store, "accounts/Acme/forms/" + forms[i], forms[i + 1]);
		}
		server = Server.start(store, 443);
	}

	/** Connects, starts the app, taps the form named title on the Forms tab and opens the form entry screen it starts. */
	public FormEntryActivity open(String title) throws Exception {
		Registered.connect();
		ActivityController<StartUpSignUpActivity> start = Registered.start();
		// Screens are added at the front, so close ends the newest first: the form, then the menu,
		// then the start screen.
		shown.add(0, start);
		ActivityController<NavBarStyleMainActivity> menu = Registered.mainMenu(Registered.nextStarted(start.get()));
		shown.add(0, menu);
		cell(menu.get(), title).performClick();
		Intent[] entry = new Intent[1];
		// A one-slot array carries the intent out of the lambda, which can only capture
		// effectively final locals.
		Registered.waitUntil(() -> (entry[0] = shadowOf((Activity) menu.get()).getNextStartedActivity()) != null);
		// The started intent names an action and no class. Resolving it as Android does and
		// setting the class gives buildActivity the concrete screen.
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(entry[0], 0);
		entry[0].setClassName(target.activityInfo.packageName, target.activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends FormEntryActivity> screen = (Class<? extends FormEntryActivity>) Class.forName(target.activityInfo.name);
		form = Robolectric.buildActivity(screen, entry[0]);
		shown.add(0, form);
		FormEntryActivity a = form.setup().get();
		Registered.waitUntil(() -> a.mFormEntryModel != null);
		// This fails with a message if the wait ended without a loaded model.
		assertTrue("form not loaded", a.mFormEntryModel != null);
		// Twenty idles let the work posted after loading run. This is a fixed count, not a
		// condition.
		for (int n = 0; n < 20; n++) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		return a;
	}

	/** Android hands an intent for the screen on top (SINGLE_TOP) to the open form. */
	public void deliver(Intent intent) {
		// Valid only after open, since form is null until then.
		form.newIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static FormEntryModel model(FormEntryActivity form) {
		return form.mFormEntryModel;
	}

	/** The Forms tab's grid cell that shows name. */
	public static View cell(NavBarStyleMainActivity menu, String name) {
		TabletProjectFormChooserList chooser = (TabletProjectFormChooserList) menu.getLocalActivityManager().getCurrentActivity();
		RecyclerView forms = chooser.findViewById(R.id.recycler_view);
		// Without a measure and layout, the RecyclerView has no children. Only cells inside a 1280
		// × 800 area are searched, so a cell beyond it is not found.
		forms.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		forms.layout(0, 0, 1280, 800);
		for (int i = 0; i < forms.getChildCount(); i++) {
			if (hasText(forms.getChildAt(i), name)) {
				return forms.getChildAt(i);
			}
		}
		throw new AssertionError("no cell " + name);
	}

	private static boolean hasText(View v, String text) {
		if (v instanceof TextView) {
			// The match is exact on a TextView's whole text. The search goes depth-first through
			// view groups.
			return text.equals(((TextView) v).getText().toString());
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (hasText(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	/** Ends the screens opened, then the server. */
	@Override
	public void close() {
		for (ActivityController<?> c : shown) {
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException e) {
				// a finished screen may already be gone
			}
		}
		server.stop();
	}
}
