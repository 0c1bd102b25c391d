package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Tab bars as on a device: TabHost and TabActivity run the framework's own code (Robolectric's
 * default shadows keep tabs in a list only), and a tab's activity is started by Robolectric as a
 * child of the tab activity and brought only to its group's state, as LocalActivityManager does on
 * a device (started in the group's onCreate, resumed when the group resumes, paused when another
 * tab is chosen).
 * Use with @Config(shadows = {RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Group.class, RealTabs.Manager.class}).
 */
public class RealTabs {
	/**
	 * No methods are overridden, so replacing the default shadow lets every call reach TabHost's
	 * own code.
	 */
	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(TabActivity.class)
	public static class Group extends ShadowActivityGroup {
	}

	@Implements(LocalActivityManager.class)
	public static class Manager {
		/**
		 * Ordered as the lifecycle, so moveTo can compare them: CREATED < STARTED < RESUMED.
		 */
		private static final int CREATED = 2, STARTED = 3, RESUMED = 4;
		@RealObject
		private LocalActivityManager real;
		/**
		 * Keeps tabs in the order they were started, for stop and destroy.
		 */
		private final Map<String, ActivityController<? extends Activity>> started = new LinkedHashMap<>();
		private final Map<String, Integer> states = new HashMap<>();
		private int groupState = CREATED;
		private String resumed;
		private Activity current;

		/**
		 * As LocalActivityManager: the tab shown before is paused, and the tab's activity comes to the
		 * group's state (only started while the group is in onCreate); the same intent without
		 * CLEAR_TOP keeps the running activity.
		 */
		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			ActivityController<? extends Activity> c = started.get(id);
			// The tab shown before is paused only while the group is resumed.
			if (resumed != null && !resumed.equals(id) && groupState == RESUMED) {
				moveTo(resumed, STARTED);
			}
			// A different intent, or CLEAR_TOP, replaces the running activity: it is stopped and
			// destroyed first.
			if (c != null && (!c.getIntent().filterEquals(intent) || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
				moveTo(id, CREATED);
				c.destroy();
				started.remove(id);
				c = null;
			}
			if (c == null) {
				c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
				// The tab activity becomes the parent in both the field and the shadow, so
				// getParent() works in the child.
				Activity parent = ReflectionHelpers.getField(real, "mParent");
				ReflectionHelpers.setField(c.get(), "mParent", parent);
				Shadows.shadowOf(c.get()).setParent(parent);
				started.put(id, c);
				// Recorded as STARTED, matching the create() and start() run just below.
				states.put(id, STARTED);
				c.create().start().postCreate(null);
			}
			// Then brought to the group's state: RESUMED resumes it, CREATED stops it until
			// dispatchResume.
			moveTo(id, groupState);
			resumed = id;
			current = c.get();
			return current.getWindow();
		}

		/** Brings a tab's activity from its state to the one given, as LocalActivityManager.moveToState. */
		private void moveTo(String id, int state) {
			ActivityController<? extends Activity> c = started.get(id);
			int from = states.get(id);
			// Restart is only needed from stopped; the order of these checks runs pause before
			// stop.
			if (from == CREATED && state > CREATED) c.restart();
			if (from < RESUMED && state == RESUMED) c.resume();
			if (from == RESUMED && state < RESUMED) c.pause();
			if (from > CREATED && state == CREATED) c.stop();
			states.put(id, state);
		}

		@Implementation
		protected void dispatchResume() {
			groupState = RESUMED;
			if (resumed != null) moveTo(resumed, RESUMED);
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			groupState = STARTED;
			if (resumed != null) moveTo(resumed, STARTED);
		}

		@Implementation
		protected void dispatchStop() {
			groupState = CREATED;
			// Every tab's activity is stopped, not only the one shown.
			for (String id : started.keySet()) moveTo(id, CREATED);
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (String id : started.keySet()) {
				moveTo(id, CREATED);
				started.get(id).destroy();
			}
			started.clear();
			// Cleared so the next startActivity has no previous tab to pause.
			resumed = null;
			current = null;
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current;
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> c = started.get(id);
			return c == null ? null : c.get();
		}
	}
}
