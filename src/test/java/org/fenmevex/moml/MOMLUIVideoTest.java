/*
 * Drives MOMLUIVideo through the steps a device would take, using Robolectric's MediaPlayer
 * shadow, the fake holder of the SurfaceView that is the video's first child, and reflection to
 * set the video size and call the player's size listener. The before method makes every source
 * 5000 ms long with no preparation delay and keeps the newest player and shadow in fields. Helpers
 * and assertions therefore always reach the player of the last video created.
 */
package org.fenmevex.moml;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.pub.ui.MOMLUIVideo;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class MOMLUIVideoTest extends MOMLTestBase {
	private static final String ASSET = "embed:/org_fenmevex_moml_framework/video/start.png";
	/**
	 * Set by the create listener each time a MediaPlayer is made; with several videos in one test
	 * it holds the most recent.
	 */
	private MediaPlayer player;
	private ShadowMediaPlayer shadowPlayer;

	@Before
	public void setUpMedia() {
		// MediaInfo takes duration then preparation delay, so every source lasts 5000 ms and
		// prepares without waiting.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(5000, 0));
		ShadowMediaPlayer.setCreateListener((created, shadow) -> {
			player = created;
			shadowPlayer = shadow;
		});
	}

	/** What a device does next: the surface comes up, the player prepares and tells the size. */
	private void deviceStartsPlayback(MOMLUIVideo video, int width, int height) {
		// Callbacks get a null holder; idle lets preparation finish before the size is reported.
		surfaceCallbacks(video, callback -> callback.surfaceCreated(null));
		idle();
		deviceTellsVideoSize(width, height);
	}

	private void deviceTellsVideoSize(int width, int height) {
		// Sets the size the shadow reports, then calls the listener the video registered, read
		// from the player's private field.
		ReflectionHelpers.setField(shadowPlayer, "videoWidth", width);
		ReflectionHelpers.setField(shadowPlayer, "videoHeight", height);
		MediaPlayer.OnVideoSizeChangedListener sizeListener = ReflectionHelpers.getField(player, "mOnVideoSizeChangedListener");
		sizeListener.onVideoSizeChanged(player, width, height);
		// 100 ms of looper time lets work posted on the size change run; afterwards the tests
		// expect the player STARTED.
		ShadowLooper.idleMainLooper(100, MILLISECONDS);
	}

	private MOMLUIVideo playing(String... nameValues) {
		MOMLUIVideo video = video(nameValues);
		video.play();
		deviceStartsPlayback(video, 640, 360);
		return video;
	}

	private static SurfaceView surface(MOMLUIVideo video) {
		return (SurfaceView) video.getChildAt(0);
	}

	private static void surfaceCallbacks(MOMLUIVideo video, Consumer<SurfaceHolder.Callback> call) {
		shadowOf(surface(video)).getFakeSurfaceHolder().getCallbacks().forEach(call);
	}

	private static ImageView button(MOMLUIVideo video) {
		// The control layer is the video's last child and the start button its first child; the
		// casts break if that order changes.
		return (ImageView) ((ViewGroup) video.getChildAt(video.getChildCount() - 1)).getChildAt(0);
	}

	private static String caption(MOMLUIVideo video) {
		// Reads the HTML last loaded into the caption WebView, so a cleared caption shows as
		// &nbsp; rather than an empty string.
		return shadowOf(video.captionWebView).getLastLoadDataWithBaseURL().data;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 100 checks 20 ms apart, about two seconds of real time, idling the main looper
		// each pass; the final assertTrue fails the test if the condition never held.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void playsAssetStorageAndUrlSources() {
		MOMLUIVideo video = video("src", ASSET, "layout", "0,0,320,240");
		video.play();
		// play only creates the player; with no surface it stays IDLE, and it prepares once the
		// surface is created.
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowPlayer.getState());
		surfaceCallbacks(video, callback -> callback.surfaceCreated(null));
		idle();
		assertEquals(ShadowMediaPlayer.State.PREPARED, shadowPlayer.getState());
		deviceTellsVideoSize(640, 360);
		// The player starts only once the size is known, and the video keeps the screen on while
		// playing.
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowPlayer.getState());
		assertTrue(video.getKeepScreenOn());
		// Fitting 640x360 into 320x240: the width ratio 0.5 is below the height ratio 0.67, so the
		// surface becomes 320x180.
		assertEquals(320, surface(video).getLayoutParams().width);
		assertEquals(180, surface(video).getLayoutParams().height);

		playing("src", "storage:/movies/a.mp4");
		// storage: sources are expected under the app's files directory, here files/movies/a.mp4.
		String file = activity.getFilesDir() + "/movies/a.mp4";
		assertEquals(DataSource.toDataSource(file), shadowPlayer.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowPlayer.getState());

		video("src", "http://example.com/a.mp4", "repeat", "true", "autoPlay", "true");
		// autoPlay starts without a play call; the video is taken as root's last child, which is
		// the one just added.
		deviceStartsPlayback((MOMLUIVideo) root.getChildAt(root.getChildCount() - 1), 640, 360);
		assertEquals(DataSource.toDataSource("http://example.com/a.mp4"), shadowPlayer.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowPlayer.getState());
		// repeat true must set looping on the player.
		assertTrue(player.isLooping());
	}

	@Test
	public void reportsMissingAssetAndPlayerError() {
		MOMLUIVideo missing = video("src", "embed:/nothing/here.mp4");
		missing.play();
		surfaceCallbacks(missing, callback -> callback.surfaceCreated(null));
		// A missing embedded file is reported when the surface comes up, as an error starting with
		// video.fileNotFound.
		assertTrue(errorLogged("video.fileNotFound"));

		playing("src", ASSET, "onComplete", "ended");
		// A player error is logged as video.error and must also call onComplete once.
		shadowPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
		assertTrue(errorLogged("video.error"));
		assertEquals("[ended[]]", scriptCalls.toString());
	}

	@Test
	public void pausesResumesSeeksRewindsAndStops() {
		MOMLUIVideo video = playing("src", ASSET);
		assertTrue(video.isPlay());
		assertEquals(5000, video.playLength());
		video.setPlayPosition(3000);
		idle();
		assertEquals(3000, video.getPlayPosition());
		video.pause();
		assertFalse(video.isPlay());
		// play after pause resumes the same player straight to STARTED, with no surface or size
		// step.
		video.play();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowPlayer.getState());
		video.rewind();
		idle();
		assertEquals(0, video.getPlayPosition());

		video.stop();
		assertFalse(video.isPlay());
		// After stop, playLength reads 0 and the screen is no longer kept on.
		assertEquals(0, video.playLength());
		assertFalse(video.getKeepScreenOn());
		video.play();
		// play after stop does not start at once; the player stays STOPPED until the surface and
		// size steps run again.
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowPlayer.getState());
		deviceStartsPlayback(video, 640, 360);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowPlayer.getState());

		video.stop();
		// rewind while stopped must not block the next start.
		video.rewind();
		deviceStartsPlayback(video, 640, 360);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowPlayer.getState());
	}

	@Test
	public void captionsShowDuringPlaybackAndClearOnStop() throws InterruptedException {
		MOMLUIVideo video = video("src", ASSET, "captionSrc", "cap.smi");
		// The test polls until the cue at 1500 ms is loaded before starting playback.
		waitFor(() -> !video.getCaptionAt(1500).isEmpty());
		video.play();
		deviceStartsPlayback(video, 640, 360);
		assertEquals(View.VISIBLE, video.captionWebView.getVisibility());
		// Moving the clock 1500 ms brings playback to the cue; the WebView content is polled
		// rather than read once.
		ShadowLooper.idleMainLooper(1500, MILLISECONDS);
		waitFor(() -> caption(video).equals("Hello world"));
		video.stop();
		// stop replaces the caption with &nbsp; and hides the WebView.
		assertEquals("&nbsp;", caption(video));
		assertEquals(View.INVISIBLE, video.captionWebView.getVisibility());
	}

	@Test
	public void srtCuesJoinAtOneTimeAndEndEmpty() {
		MOMLUIVideo video = video("src", ASSET);
		// captionSrc is set after creation, so loadCaptions is called by hand.
		video.setAttrValue("captionSrc", "cap.srt");
		video.loadCaptions();
		assertEquals("", video.getCaptionAt(999));
		// Cues at one start time are joined with <br/> and their text is HTML-escaped; 999 ms is
		// before the first cue and 2000 ms after it, both giving an empty string.
		assertEquals("A &amp; B<br/>&lt;i&gt;C&lt;/i&gt;", video.getCaptionAt(1000));
		assertEquals("", video.getCaptionAt(2000));
		// 62500 ms is 1 min 2.5 s, so the minutes field of the timestamp must be counted.
		assertEquals("late", video.getCaptionAt(62500));
	}

	@Test
	public void startButtonShowsWhenIdleAndTogglesPlayback() {
		MOMLUIVideo video = video("src", ASSET);
		ImageView button = button(video);
		// The button starts visible with the start image as its background bitmap.
		assertNotNull(((BitmapDrawable) button.getBackground()).getBitmap());
		assertEquals(View.VISIBLE, button.getVisibility());
		// Clicking the idle button plays; once playback starts the button hides, and a second
		// click pauses and shows it again.
		button.performClick();
		deviceStartsPlayback(video, 640, 360);
		assertEquals(View.INVISIBLE, button.getVisibility());
		button.performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowPlayer.getState());
		assertEquals(View.VISIBLE, button.getVisibility());

		MOMLUIVideo hidden = video("src", ASSET, "controls", "none");
		// controls none hides the whole control layer, the button's parent, not just the button.
		assertEquals(View.INVISIBLE, ((View) button(hidden).getParent()).getVisibility());
	}

	@Test
	public void volumeIsAPercentageOfTheMusicStream() {
		MOMLUIVideo video = video("src", ASSET);
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// The music stream starts at its maximum here.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		video.setVolume("50");
		// Volume is a percentage of the stream maximum, so 50 becomes stream level 7.
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		video.setVolume("");
		// The read-back value is computed from the stream level, so it is 46 rather than the 50
		// that was set; the empty value leaves the level alone.
		assertEquals("46", video.getVolume());
	}

	@Test
	public void completionFiresOnCompleteAndLetsTheScreenSleep() {
		MOMLUIVideo video = playing("src", ASSET, "onComplete", "ended");
		// 6000 ms of looper time passes the 5000 ms duration, so playback completes and onComplete
		// runs.
		ShadowLooper.idleMainLooper(6000, MILLISECONDS);
		assertEquals("[ended[]]", scriptCalls.toString());
		assertFalse(video.getKeepScreenOn());
	}

	@Test
	public void surfaceLossWaitsAndRemoveReleases() {
		MOMLUIVideo video = playing("src", ASSET);
		video.pause();
		// With the surface gone, play does not restart the player; it waits in PAUSED until the
		// surface is created again.
		surfaceCallbacks(video, callback -> callback.surfaceDestroyed(null));
		video.play();
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowPlayer.getState());
		surfaceCallbacks(video, callback -> callback.surfaceCreated(null));
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowPlayer.getState());

		// remove releases the player, which the shadow shows as END, and detaches the video from
		// root.
		video.remove();
		assertEquals(ShadowMediaPlayer.State.END, shadowPlayer.getState());
		assertNull(video.getParent());
	}

	@Test
	public void fitsTallVideoByHeight() {
		MOMLUIVideo video = video("src", ASSET, "layout", "0,0,320,240");
		video.play();
		// A surface change before the video size is known must still give the surface a positive
		// height.
		surfaceCallbacks(video, callback -> callback.surfaceChanged(null, 0, 320, 240));
		assertTrue(surface(video).getLayoutParams().height > 0);
		deviceStartsPlayback(video, 240, 320);
		// For 240x320 into 320x240 the height ratio 0.75 is below the width ratio 1.33, so the
		// surface becomes 180x240.
		assertEquals(180, surface(video).getLayoutParams().width);
		assertEquals(240, surface(video).getLayoutParams().height);
	}

	@Test
	public void putsTheWindowInFullScreen() {
		video("src", ASSET);
		int flags = activity.getWindow().getAttributes().flags;
		// Creating a video, without playing it, must set FLAG_FULLSCREEN on the activity's window.
		assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Test
	public void objectApiInfoRegistersItsMethodsAndProperties() {
		ObjectApiInfo info = MOMLUIVideo.getObjectApiInfo();
		assertEquals("VIDEO", info.name);
		for (String method : new String[] { "play", "pause", "stop", "rewind", "isPlay", "playLength" }) {
			assertNotNull(method, info.getMethod(method));
		}
		for (String property : new String[] { "captionSrc", "playPosition", "controls", "volume" }) {
			assertNotNull(property, info.getProperty(property));
		}
	}
}
