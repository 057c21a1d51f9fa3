/*
 * Runs a whole window end to end as a readable demonstration: Robolectric supplies the activity,
 * the MediaPlayer shadow and the surface, and the code builds a MOMLContext, a frame, a label and
 * a video as an app would, then prints what it sees. Order matters: the script handler and content
 * view come before the elements, play comes before the surface callbacks, and the size report
 * comes after preparation. Nothing is asserted; results go to standard output.
 */
package org.fenmevex.moml.example;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Arrays;
import java.util.Map;

import org.fenmevex.moml.core.framework.ElementInfo;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;
import org.fenmevex.moml.framework.pub.ui.MOMLUILabel;
import org.fenmevex.moml.framework.pub.ui.MOMLUIVideo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * A window with a LABEL and a VIDEO, made as an app makes them. Robolectric is the device: the
 * Activity, the MediaPlayer shadow (which plays any source it is told of) and the surface.
 * Run it with: mvn -q test -Dtest=LabelVideoExample
 */
@RunWith(RobolectricTestRunner.class)
public class LabelVideoExample {
	/**
	 * Captured when the video creates its player, so the size report below can name that player.
	 */
	private MediaPlayer devicePlayer;

	@Test
	public void run() {
		// The device's part: a window, a 3 s video at 640x360 for any source.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Every source lasts 3000 ms and prepares at once; the create listener also gives every
		// player a 640x360 size.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			devicePlayer = player;
			ReflectionHelpers.setField(shadow, "videoWidth", 640);
			ReflectionHelpers.setField(shadow, "videoHeight", 360);
		});

		// The app's part: one MOMLContext for the window, its script handler, and the controls.
		MOMLContext momlContext = new MOMLContext(activity);
		// Prints the element name with the function and arguments, so the label tap and the video
		// end show up as output lines.
		momlContext.setScriptHandler((view, function, args) ->
				System.out.println("script call: " + view.uiElement.getName() + " " + function + Arrays.toString(args)));
		activity.setContentView(momlContext.getMomlView());
		MOMLUIFrameLayout frame = new MOMLUIFrameLayout(momlContext, null,
				new ElementInfo("FRAMELAYOUT", "ui/", Map.of("layout", "0,0,480,800")));
		frame.initialUpdate();

		MOMLUILabel label = new MOMLUILabel(momlContext, frame, new ElementInfo("LABEL", "ui/", Map.of(
				"layout", "10,10,300,auto", "text", "Welcome to MOML", "fontSize", "20", "textColor", "#1B5E20",
				"fontStyle", "bold", "textAlign", "hCenter", "onClick", "onLabelTap")));
		label.initialUpdate();
		MOMLUIVideo video = new MOMLUIVideo(momlContext, frame, new ElementInfo("VIDEO", "ui/", Map.of(
				"layout", "0,100,320,240", "src", "storage:/movies/intro.mp4", "onComplete", "onVideoEnd")));
		video.initialUpdate();
		// Drains posted work from both elements before the label is read.
		idle();

		System.out.println("label text: " + label.getCtrlView().getText() + ", size " + label.getCtrlView().getTextSize()
				+ "px, colour #" + Integer.toHexString(label.getCtrlView().getCurrentTextColor()) + ", lines " + label.getLineCount());
		// Runs onLabelTap through the script handler, printed at once.
		label.getCtrlView().performClick();

		video.play();
		// Printed before the surface exists, while the player has not started.
		System.out.println("video waiting for its surface, playing: " + video.isPlay());
		// The device's part: the surface comes up, the player prepares and tells the video size.
		SurfaceView surface = (SurfaceView) video.getChildAt(0);
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			// Unlike the video tests, the callbacks get the surface's real holder.
			callback.surfaceCreated(surface.getHolder());
		}
		idle();
		// The size goes straight to the video's own listener method rather than through the
		// player.
		video.onVideoSizeChanged(devicePlayer, 640, 360);
		// One second in, the surface is expected at 320x180, fitting 640x360 into 320x240.
		ShadowLooper.idleMainLooper(1000, MILLISECONDS);
		System.out.println("video playing: " + video.isPlay() + ", at " + video.getPlayPosition() + " of " + video.playLength()
				+ " ms, surface " + surface.getLayoutParams().width + "x" + surface.getLayoutParams().height
				+ ", screen kept on: " + video.getKeepScreenOn());
		// 2500 ms more brings the clock to 3500 ms, past the 3000 ms duration, so completion runs
		// onVideoEnd and the screen is let sleep.
		ShadowLooper.idleMainLooper(2500, MILLISECONDS);
		System.out.println("video ended, playing: " + video.isPlay() + ", screen kept on: " + video.getKeepScreenOn());
	}

	private static void idle() {
		// Runs main looper tasks already due without advancing the clock.
		ShadowLooper.idleMainLooper();
	}
}
