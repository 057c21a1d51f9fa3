/*
 * Builds, before every test, a real Robolectric Activity whose content view is one MOMLContext
 * with a 480x800 frame as root, so subclasses add LABEL and VIDEO elements the way an app does.
 * Script calls are recorded as strings in scriptCalls. The label and video helpers build an
 * element under root, run initialUpdate, then drain the main looper so posted work has run before
 * a test looks.
 */
package org.fenmevex.moml;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.fenmevex.moml.core.framework.ElementInfo;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;
import org.fenmevex.moml.framework.pub.ui.MOMLUILabel;
import org.fenmevex.moml.framework.pub.ui.MOMLUIVideo;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** A window as an app makes it: an Activity showing a MOMLContext with one MOMLUIFrameLayout. */
@RunWith(RobolectricTestRunner.class)
public abstract class MOMLTestBase {
	protected Activity activity;
	protected MOMLContext momlContext;
	protected MOMLUIFrameLayout root;
	/** Every script call, as "function[args]". */
	protected final List<String> scriptCalls = new ArrayList<>();

	@Before
	public void setUpWindow() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		momlContext = new MOMLContext(activity);
		// The handler is set before any element exists, so no call is missed; Arrays.toString
		// turns a call without arguments into "tapped[]".
		momlContext.setScriptHandler((view, function, args) -> scriptCalls.add(function + Arrays.toString(args)));
		activity.setContentView(momlContext.getMomlView());
		// The root has no parent and every element made by label and video hangs under it.
		root = new MOMLUIFrameLayout(momlContext, null, new ElementInfo("FRAMELAYOUT", "ui/", Map.of("layout", "0,0,480,800")));
		root.initialUpdate();
	}

	/** Attributes from name, value pairs. */
	protected static Map<String, String> attrs(String... nameValues) {
		Map<String, String> attrs = new HashMap<>();
		// Reads names and values two at a time; an odd count throws ArrayIndexOutOfBoundsException
		// on the last name, and a repeated name keeps its last value.
		for (int i = 0; i < nameValues.length; i += 2) {
			attrs.put(nameValues[i], nameValues[i + 1]);
		}
		return attrs;
	}

	protected MOMLUILabel label(String... nameValues) {
		MOMLUILabel label = new MOMLUILabel(momlContext, root, new ElementInfo("LABEL", "ui/", attrs(nameValues)));
		label.initialUpdate();
		idle();
		return label;
	}

	protected MOMLUIVideo video(String... nameValues) {
		MOMLUIVideo video = new MOMLUIVideo(momlContext, root, new ElementInfo("VIDEO", "ui/", attrs(nameValues)));
		video.initialUpdate();
		idle();
		return video;
	}

	/** Whether the MOMLContext logged an error with this code. */
	protected static boolean errorLogged(String code) {
		return ShadowLog.getLogsForTag("MOML").stream().anyMatch(log -> log.msg.startsWith(code));
	}

	protected static void idle() {
		// Runs every task already due on the paused main looper without moving its clock; delayed
		// tasks need ShadowLooper.idleMainLooper with a time.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
