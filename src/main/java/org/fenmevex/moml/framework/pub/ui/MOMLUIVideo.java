/*
 * Plays one video source onto a SurfaceView the view adds beneath its overlays, shows captions in
 * a transparent WebView and offers a centred start button. play() builds the surface and, until
 * surfaceCreated sets surfaceReady, only records playPending; once the surface exists it resets
 * the player, sets the data source and calls prepareAsync. onPrepared and onVideoSizeChanged each
 * set a flag, and whichever arrives second calls onVideoReady, which starts playback and fits the
 * surface to the view. Captions are parsed from SAMI or SRT-style text into a list of timed cues
 * that getCaptionAt searches by time. stop() clears both flags and removes the surface, so the
 * next play() goes through surface creation and preparation again.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

import org.fenmevex.moml.core.framework.ElementInfo;
import org.fenmevex.moml.core.framework.VideoClickListener;
import org.fenmevex.moml.core.framework.VideoFullscreenHelper;
import org.fenmevex.moml.core.framework.CaptionLoader;
import org.fenmevex.moml.core.framework.VideoInfoListener;
import org.fenmevex.moml.core.framework.LayoutFitTask;
import org.fenmevex.moml.core.framework.PlaybackProgressTask;
import org.fenmevex.moml.core.framework.CaptionCue;
import org.fenmevex.moml.core.framework.ButtonImages;
import org.fenmevex.moml.core.framework.ImageEntry;
import org.fenmevex.moml.core.framework.MediaPlayerWrapper;
import org.fenmevex.moml.core.framework.PlayerState;
import org.fenmevex.moml.core.framework.MOMLBaseView;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.object.File;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.util.MOMLMisc;

public class MOMLUIVideo extends MOMLBaseView implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {
	/**
	 * Built on the first call to getObjectApiInfo and then shared by every instance.
	 */
	public static ObjectApiInfo objApiInfo = null;
    /**
     * Cues in the order they were parsed, each with a start time in milliseconds; a cue with empty
     * text ends the caption shown before it.
     */
    private ArrayList<CaptionCue> captionCues = new ArrayList<>();
    public WebView captionWebView;
    private ButtonImages buttonImages;
    private MediaPlayerWrapper mediaPlayer;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private String volumeValue;
	private AudioManager audioManager;
    
    /**
     * Set when play() runs before the surface exists; surfaceCreated clears it and calls play()
     * again.
     */
    private boolean playPending;
    /**
     * True between surfaceCreated and surfaceDestroyed or removeSurfaceView; play() goes no
     * further without it.
     */
    private boolean surfaceReady;
    /**
     * Set by the first non-zero size report; together with prepared it decides when onVideoReady
     * runs.
     */
    private boolean videoSizeKnown;
    private boolean prepared;

	/**
	 * Started at most once by startPlayback while cues exist; set back to null when a playback run
	 * has no cues, so a later run can start a new one.
	 */
	public Thread captionThread;
    private ImageView controlButton;
    
	public MOMLUIVideo(MOMLContext context, MOMLUIFrameLayout parentView, ElementInfo elementInfo) {
		super(context, parentView, elementInfo);
        this.mediaPlayer = new MediaPlayerWrapper();
		this.audioManager = (AudioManager)getMomlContext().getMomlView(). getContext().getSystemService(Context.AUDIO_SERVICE);
		// Full player gain; loudness is then controlled through the system music stream in
		// setVolume.
		this.mediaPlayer.setVolume(1, 1);
    }

	/**
	 * Returns the text of the latest cue whose time is at or before the given time, joining cues
	 * that share that time with a break. Example: cues (1000,"A"), (1000,"B"), (3000,"") at time
	 * 2000 give "A<br/>B", at 3500 give "" and at 500 give "".
	 */
	public String getCaptionAt(int time) {
        String text = "";
        CaptionCue latestCue = null;

        for (int i = 0; i < captionCues.size(); i++) {
            CaptionCue cue = captionCues.get(i);

            if (cue.time <= time) {
                if (latestCue == null || cue.time > latestCue.time) {
                    text = cue.text;
                    latestCue = cue;
                } else if (latestCue != null && latestCue.time == cue.time) {
                    if (MOMLMisc.isNotEmpty(text))
                    {
                        text += "<br/>";
                    }
                    text += cue.text;
                }
            }
        }
        return text;
    }
    
    /**
     * Any old surface is dropped first, and the new one starts at 1x1 until fitVideoToView sizes
     * it. Index 0 puts it behind the caption and button views added earlier, so they draw on top
     * of the video.
     */
    private void createSurfaceView() {
        this.removeSurfaceView();

        this.surfaceView = new SurfaceView(getContext());
        this.surfaceView.setBackgroundColor(Color.TRANSPARENT);
        this.surfaceHolder = this.surfaceView.getHolder();
        this.surfaceHolder.addCallback(this);
        // Push-buffer type is needed for video output on older platform releases; later releases
        // set it on their own.
        this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Optionally place the video surface on top of the window.
        if(MOMLMisc.isEqual(this.uiElement.getAttrValue("zOrderTop"), "true")) {
        	this.surfaceView.setZOrderOnTop(true);
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(1,1);
        addView(this.surfaceView, 0, layoutParams);
    }
    
	@SuppressLint("InlinedApi")
	private static void enableSoftwareLayer(View view) {
        Class<?> cls = view.getClass();
        Method method;

        try {
            method = cls.getMethod("setLayerType", int.class, Paint.class);
            method.invoke(view, View.LAYER_TYPE_SOFTWARE, null);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Lists the asset directory and compares each name exactly; an IOException counts as not
	 * found. play() uses this to tell an unreadable asset from a missing one.
	 */
	private boolean assetExists(String filePath) {
        boolean found = false;
        try {
            String dirName = MOMLMisc.getDirName(filePath);
            String fileName = MOMLMisc.getFileName(filePath);
            
            String[] list = getResources().getAssets().list(dirName);
            for (int i = 0; i < list.length; ++i) {
                if (list[i].equals(fileName)) {
                	found = true;
                	break;
                }
            }
        } catch (IOException e) {
        }
        return found;

    }

	/**
	 * Parses "HH:MM:SS,mmm" into milliseconds, e.g. "00:01:02,500" gives 60000 + 2000 + 500 =
	 * 62500. A missing part or a non-number throws, which ends the whole caption load in
	 * loadCaptions.
	 */
	private static long parseCaptionTime(String data) {
        return Long.parseLong(data.split(":")[0].trim()) * 60 * 60 * 1000 + Long.parseLong(data.split(":")[1].trim()) * 60 * 1000 + Long.parseLong(data.split(":")[2].split(",")[0].trim()) * 1000 + Long.parseLong(data.split(":")[2].split(",")[1].trim());
    }
    
    /**
     * Clearing surfaceReady makes the next play() wait for a fresh surfaceCreated callback.
     */
    private void removeSurfaceView() {
        if (this.surfaceView != null) {
            this.surfaceView.setVisibility(View.INVISIBLE);
            this.surfaceView.invalidate();
            this.removeView(this.surfaceView);
            this.surfaceView = null;
            this.surfaceHolder = null;
            this.surfaceReady = false;
        }
    }       

	/**
	 * The ampersand is replaced first so the entities added by later replacements are not escaped
	 * twice; e.g. "a<b&c" becomes "a&lt;b&amp;c".
	 */
	private static String escapeXml(String data) {
        return data.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }    
    
    private void keepScreenOn()
    {
    	this.setKeepScreenOn(true);
    }
    
    private void releaseScreenOn()
    {
    	this.setKeepScreenOn(false);
    }
    
    private boolean isPaused(){
        return this.mediaPlayer.getState() == PlayerState.PAUSED;
    }

    /**
     * Scales the surface so the whole video fits inside the view, centred, keeping its aspect
     * ratio. Example: view 800x600, video 1280x720: 800/1280 = 0.625 is not greater than 600/720 =
     * 0.83, so the width becomes 800 and the height 800/1.78 = 450.
     */
    private void fitVideoToView() {

    	int viewWidth = this.getWidth();
    	int viewHeight = this.getHeight();
    	int videoWidth = mediaPlayer.getVideoWidth();
    	int videoHeight = mediaPlayer.getVideoHeight();
    	
    	float videoAspect = (float)videoWidth / videoHeight;
    	FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)surfaceView.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER;
    	if((float)viewWidth / videoWidth > (float)viewHeight / videoHeight)
    	{
            layoutParams.width = (int)(viewHeight * videoAspect);
            layoutParams.height = viewHeight;
    	}
    	else
    	{
            layoutParams.width = viewWidth;
            layoutParams.height = (int)(viewWidth / videoAspect);
    	}
        this.surfaceView.setLayoutParams(layoutParams);
    }
   
    /**
     * Fits only while playing and once the position has passed 10 ms; before that it posts a
     * LayoutFitTask for this view on the calling thread's looper after 50 ms.
     */
    public void scheduleLayoutFit() {
    	if(this.isPlay())
    	{
            if(this.mediaPlayer.getCurrentPosition() > 10) {
            	if(this.surfaceView != null)
            	{
            		this.fitVideoToView();
            	}
            } else {
                new Handler().postDelayed(new LayoutFitTask(this), 50);
            }
    	}
    }    

    public static ObjectApiInfo getObjectApiInfo() {
    	if (objApiInfo == null) {
    		// Registers the names scripts may call on this element, each with its version strings;
    		// the superclass is passed as the parent type.
    		objApiInfo = ObjectApiInfo.createObjectApiInfo("VIDEO", "1.0.5", "1.0.5", "", MOMLUIVideo.class.getSuperclass());
			objApiInfo.registerMethod("play", null, 0, "1.0.5", "1.0.5", "");
			objApiInfo.registerMethod("pause", null, 0, "1.0.5", "1.0.5", "");
			objApiInfo.registerMethod("stop", null, 0, "1.0.5", "1.0.5", "");
			objApiInfo.registerMethod("rewind", null, 0, "1.0.5", "1.0.5", "");
			objApiInfo.registerProperty("captionSrc", null, "1.0.5", "1.0.5", "");
			objApiInfo.registerMethod("isPlay", null, 0, "1.0.5", "1.0.5", "");
			objApiInfo.registerProperty("playPosition", null, "1.1.2", "1.1.2", "");
			objApiInfo.registerMethod("playLength", null, 0, "1.1.2", "1.1.2", "");
			objApiInfo.registerProperty("controls", null, "1.1.2", "1.1.2", "");
			objApiInfo.registerProperty("volume", null, "1.1.2", "1.1.2", "");
    	}
    	return objApiInfo;
    }

    /**
     * The screen is kept on only if the player reports it is actually playing after start().
     */
    private void startPlayback() {
        mediaPlayer.start();
        if (mediaPlayer.isPlaying())
        {
        	keepScreenOn();
        }
        
        // The caption view is shown only when cues exist; otherwise it is hidden and the thread
        // reference dropped.
        if (hasCaptions()) {
            this.captionWebView.setVisibility(View.VISIBLE);
    		if (captionThread == null) {
    	        captionThread = new Thread(new PlaybackProgressTask(this));
    	        captionThread.start();
    		}
        } else {
            this.captionWebView.setVisibility(View.INVISIBLE);
            captionThread = null;
        }
        updateControlsVisibility();
    }

    /**
     * Runs only after both onPrepared and a non-zero size report; the holder takes its size from
     * the layout before playback starts.
     */
    private void onVideoReady() {
        if (this.surfaceHolder != null) {
            this.surfaceHolder.setSizeFromLayout();
        }

        startPlayback();
        scheduleLayoutFit();
    }
    
    private boolean hasCaptions() {
        return !this.captionCues.isEmpty();
    }    
    
    /**
     * Picks the format by extension: "smi" (any case) means SAMI, anything else is read as
     * SRT-style timing blocks. An empty captionSrc returns early and keeps the old cues; otherwise
     * the list is cleared first, and any exception stops parsing with the cues read so far kept.
     */
    public void loadCaptions() {
        String caption = getAttrValue("captionSrc");
        if (!MOMLMisc.isNotEmpty(caption)) {
            return;
        }

        int captionFormat = (MOMLMisc.getExtension(caption).compareToIgnoreCase("smi") == 0) ? 1 : 2;

        String captionPath = MOMLMisc.resolvePath(uiElement.getRelativePath(), caption);
        InputStream is = getMomlContext().getResFileManager().getResource(captionPath);

        this.captionCues.clear();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(File.getStringFromStream(is).getBytes())));
            String str;
            CaptionCue cue = null;

            while ((str = in.readLine()) != null) {
                // An upper-cased copy with a fixed locale makes the tag checks case-insensitive
                // without locale-specific case rules.
                String upperLine = str.toUpperCase(Locale.US);
                int i = 0;
                
                if (captionFormat == 0) {
                    if (upperLine.contains("<SAMI")) {
                        captionFormat = 1;
                    } else {
                        try {
                            i = Integer.parseInt(str);

                            if (i == 1) {
                                captionFormat = 2;
                            }
                        } catch (NumberFormatException e) {
                        }
                    }
                }

                if (captionFormat == 1) {
                    if (upperLine.contains("<SYNC")) {
                        // The start time lies between the first '=' and the first '>'; e.g. "<SYNC
                        // Start=1500><P Class=X>Hello" gives 1500, and the two substrings below
                        // strip both tags, leaving "Hello". A repeated time reuses the current cue
                        // and replaces its text.
                        int time = Integer.parseInt(str.substring(str.indexOf("=") + 1, str.indexOf(">")));
                        if (cue == null || cue.time != time) {
                            cue = new CaptionCue();
                            this.captionCues.add(cue);
                            cue.time = time;
                        }
                        str = str.substring(str.indexOf(">") + 1, str.length());
                        str = str.substring(str.indexOf(">") + 1, str.length());

                        cue.text = str;
                    } else {

                        // Lines after a SYNC line are appended to that cue's text with no
                        // separator; the line holding the closing body tag, and every line after
                        // it, is dropped.
                        if (upperLine.contains("</BODY>")) {
                            cue = null;
                        }

                        if (cue == null) {
                            continue;
                        }

                        str = cue.text + str;

                        cue.text = str;
                    }
                } else if (captionFormat == 2) {
                    // Skips lines until a timing line; at end of input str is null, so the check
                    // below moves on and the outer loop ends.
                    while (str != null && !str.contains("-->"))
                    {
                        str = in.readLine();
                    }

                    if (!MOMLMisc.isNotEmpty(str))
                    {
                        continue;
                    }

                    // Example: "00:00:01,000 --> 00:00:03,500" gives t1 = 1000 and t2 = 3500;
                    // spaces around the arrow are removed by trim.
                    long t1 = parseCaptionTime(str.split("-->")[0]);
                    long t2 = parseCaptionTime(str.split("-->")[1]);

                    // collect the cue's text lines up to the next blank line
                    String text = "";
                    while (true) {
                        String line = in.readLine();
                        if (line == null || line.trim().equals("")) {
                            break;
                        }

                        if (MOMLMisc.isNotEmpty(text)) {
                            text += "<br/>";
                        }
                        text += escapeXml(line);
                    }

                    // When this cue starts exactly where the previous one ended, the empty end cue
                    // is reused instead of adding a second cue at the same time.
                    if (cue == null || cue.time != t1) {
                        cue = new CaptionCue();
                        this.captionCues.add(cue);
                        cue.time = t1;
                    }
                    cue.text = text;

                    // An empty cue at the end time makes getCaptionAt return "" once t2 has
                    // passed.
                    cue = new CaptionCue();
                    this.captionCues.add(cue);
                    cue.time = t2;
                    cue.text = "";
                }
            }
            in.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
    private void updateButtonImage() {
        // Always shows the start image, whichever image finished loading.
        controlButton.setBackgroundDrawable(buttonImages.startImage.drawable);
    }       
    
    /**
     * Shows the button only if it is hidden, the player is idle, stopped, paused or completed, and
     * controls is not "none"; hides it while preparing, prepared or started. Any other state
     * leaves it unchanged.
     */
    private void updateControlsVisibility() {
        if (this.controlButton == null)
        {
        	return;
        }

        PlayerState state = this.mediaPlayer.getState();

        if (this.controlButton.getVisibility() == View.INVISIBLE) {
            if (state == PlayerState.IDLE || state == PlayerState.STOPPED || state == PlayerState.PAUSED || state == PlayerState.COMPLETED) {
                if (!MOMLMisc.isEqual(this.getAttrValue("controls"), "none")) {
                    this.controlButton.setVisibility(View.VISIBLE);
                    return;
                } 
            }
        } else if (this.controlButton.getVisibility() == View.VISIBLE) {
            if (state == PlayerState.PREPARED || state == PlayerState.PREPARING || state == PlayerState.STARTED) {
                this.controlButton.setVisibility(View.INVISIBLE);
            } 
        }
    }    
    
    @Override
    protected final String getDefaultAttrValue(String attrName) {
    	// Defaults for attributes the element does not set; any other name has no default.
    	if(attrName.equals("caption"))
    	{
    		return "true";
    	}
    	else if(attrName.equals("repeat"))
    	{
    		return "false";
    	}
    	else if(attrName.equals("controls"))
    	{
    		return "default";
    	}
    	else if(attrName.equals("volume"))
    	{
    		return "100";
    	}
    	return null;
    }    
    
    public int getPlayPosition() {
        // Reports 0 until playback has started and after a stop; a player exception also yields 0.
        PlayerState state = mediaPlayer.getState();
        if (state == PlayerState.STOPPED || state == PlayerState.IDLE || state == PlayerState.INITIALIZED || state == PlayerState.PREPARED || state == PlayerState.PREPARING)
        return 0;

        try {
            return mediaPlayer.getCurrentPosition();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }    

    /**
     * Holds the string last passed to setVolume, or the percentage derived from the system volume
     * when that string was empty.
     */
    public String getVolume() {
    	return this.volumeValue;
    }    
    
    public boolean isPlay() {
        // A pending start (preparing or prepared) counts as playing, so pause, rewind and
        // scheduleLayoutFit act on it.
        PlayerState state = mediaPlayer.getState();
        try {
        	return (state == PlayerState.PREPARED || state == PlayerState.PREPARING || state == PlayerState.STARTED);
        } catch (IllegalStateException e) {
        }
        return false;
    }     
    
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	public void onCompletion(MediaPlayer mp) {
		this.updateControlsVisibility();
		this.releaseScreenOn();
		this.fireEvent("onComplete");
	}

	/**
	 * Returning false lets MediaPlayer go on to call onCompletion, which restores the button and
	 * releases the screen.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
        this.getMomlContext().setError("video.error", "Video error", "code:" + what + "-" + extra);
		return false;
	}

	@Override
	protected final void onInitialUpdate() {
		super.onInitialUpdate();
        // The caption view starts hidden with a blank page, so nothing shows until cues are
        // present.
        this.captionWebView = new WebView(this.getContext());
        this.captionWebView.setVisibility(View.INVISIBLE);
        this.captionWebView.setBackgroundColor(Color.TRANSPARENT);
        this.captionWebView.loadDataWithBaseURL(null, "&nbsp;", "text/html", "utf-8", null);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			enableSoftwareLayer(this.captionWebView);
		}

        FrameLayout.LayoutParams captionParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        captionParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
        captionParams.bottomMargin = 2;

        LinearLayout buttonContainer = new LinearLayout(this.getContext());
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        buttonContainer.setLayoutParams(containerParams);
        buttonContainer.setGravity(Gravity.CENTER);
                        
        this.controlButton = new ImageView(this.getContext());
        // A 100x100 button centred in a container that fills the view; its image arrives later
        // through updateImage.
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(100, 100);
        this.controlButton.setLayoutParams(buttonParams);
        buttonContainer.addView(this.controlButton);
        
        this.controlButton.setOnClickListener(new VideoClickListener(this));
        this.buttonImages = new ButtonImages();        
        this.imgCache.loadImage(this.getMomlContext(), "embed:/org_fenmevex_moml_framework/video/start.png", this.buttonImages.startImage.url, 100, 100, "SHOW");
        
    	new VideoFullscreenHelper(this, this.getContext()).enable();
        this.addView(this.captionWebView, captionParams);
        this.addView(buttonContainer);
        
        // With controls set to "none" the whole container is hidden, not just the button.
        if (MOMLMisc.isEqual(this.getAttrValue("controls"), "none")) {
        	buttonContainer.setVisibility(View.INVISIBLE);
        }
        this.setBackgroundColor(Color.TRANSPARENT);
        // Autoplay comes last, since play() and startPlayback need the caption and button views
        // built above.
        if(MOMLMisc.toBoolean(this.getAttrValue("autoPlay")))
        {
        	this.play();
        }        
	}

	public void onPrepared(MediaPlayer mp) {
		// One half of the rendezvous with onVideoSizeChanged; playback starts only once both sides
		// have reported.
		this.prepared = true;

		if (this.videoSizeKnown) {
			this.onVideoReady();
		}
	}

	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // A zero width or height is ignored, so only a real video size sets the flag.
        if (width == 0 || height == 0) {
        	return;
        }

        this.videoSizeKnown = true;
        
        if (this.prepared) {
            this.onVideoReady();
        }
	}
	
	public void pause() {
        // Pauses only a started or pending playback; the button is refreshed in every case.
        if (isPlay())
        {
            this.mediaPlayer.pause();
        }                
        this.updateControlsVisibility();
	}
    
    public void play() {
        // Returns quietly when there is no src; setup errors are reported through setError instead
        // of being thrown.
        String path = getAttrValue("src");
        
        if (path == null || path.length() == 0)
        {
            return;
        }

        if (this.surfaceView == null) {
           	createSurfaceView();
        }

        // wait until SurfaceHolder is created
        if (!this.surfaceReady) {
            this.playPending = true;
            return;
        }

        // An already prepared player, e.g. after pause(), is resumed without resetting it.
        if (this.prepared) {
            this.startPlayback();
            return;
        }

        if (MOMLMisc.isNotEmpty(path)) {
        	String resPath = MOMLMisc.resolvePath(uiElement.getRelativePath(), path);
            String origPath = getMomlContext().getResFileManager().calculateResPath(resPath);
            
            // Only a path beginning with the embed prefix is read from the app's resources; any
            // other path goes to the player as a path.
            int posOfEmbedding = origPath.indexOf("embed:/");
            
        	try {
                this.mediaPlayer.reset();
        		if(posOfEmbedding == 0)
        		{
    				String embeddedPath = origPath.substring("embed:/".length());
    				AssetFileDescriptor afd = getMomlContext().getResourceManager().getResourceAssetFileDescriptor(embeddedPath);
    				if(afd != null) {
    		            this.mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    		            // MediaPlayer lets the caller close the descriptor once setDataSource
    		            // returns.
    		            afd.close();
    				}
    				else
    				{
        				// With no descriptor, an asset that exists is reported as an invalid
        				// format and an absent one as not found; either way playback does not
        				// start.
        				if(assetExists(embeddedPath))
        				{
                            this.getMomlContext().setError("video.format", "invalid format", path);
        				}
        				else
        				{
        	                this.getMomlContext().setError("video.fileNotFound", "file not found", path);
        				}
        				return;
    				}
       			
        		}
        		else 
        		{
	               	if(origPath.startsWith("storage:"))
	               	{
	               		origPath = getMomlContext().getResFileManager().convertStoragePathToAbsolutePath(origPath);
	               	}	               	
	        		this.mediaPlayer.setDataSource(origPath);
        		}
	            
	            this.surfaceView.setVisibility(View.VISIBLE);
	            // The display and every listener are set before prepareAsync, so no prepared or
	            // size callback is missed.
	            this.mediaPlayer.setDisplay(surfaceView.getHolder());
	            this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

	            this.mediaPlayer.setOnInfoListener(new VideoInfoListener());
                this.mediaPlayer.setOnErrorListener(this);
                this.mediaPlayer.setOnBufferingUpdateListener(this);
                this.mediaPlayer.setOnCompletionListener(this);
                this.mediaPlayer.setOnPreparedListener(this);
                this.mediaPlayer.setOnVideoSizeChangedListener(this);
                this.mediaPlayer.setScreenOnWhilePlaying(true);
                
                String repeatValue = this.getAttrValue("repeat");                
                if(repeatValue != null && repeatValue.equals("true"))
                {
                	this.mediaPlayer.setLooping(true);
                }
	            // Returns at once; onPrepared and onVideoSizeChanged continue the start later.
	            this.mediaPlayer.prepareAsync();
	            this.keepScreenOn();
        	}
        	catch(Exception e)
        	{
        		e.printStackTrace();
                this.getMomlContext().setError("video.play", "video play error", path);
        	}
        }
    }     
    
    public int playLength() {
    	// Together the two checks return the duration in milliseconds only when started or paused;
    	// every other state, completed included, gives 0.
    	PlayerState state = mediaPlayer.getState();
        if (state == PlayerState.STOPPED || state == PlayerState.IDLE || state == PlayerState.INITIALIZED || state == PlayerState.PREPARED || state == PlayerState.PREPARING) return 0;

        try {
        	if (state == PlayerState.PREPARED || state == PlayerState.STARTED || state == PlayerState.PAUSED || state == PlayerState.STOPPED)
        	return mediaPlayer.getDuration();
        } catch (Exception e) {
        }
        return 0;
    }    
    
	@Override
	public void remove() {
		// The display is detached before stopping and the player released after stop(), and only
		// then is the view removed.
		if (this.mediaPlayer != null) {
			//free surface view too
			this.mediaPlayer.setDisplay(null);
		}
		this.stop();
		
		//free media player
		if (this.mediaPlayer != null) {
			this.mediaPlayer.release();
		}
		super.remove();
	}
	
    public void rewind() {
    	// Either way the position goes to 0 where the player allows a seek; when not playing,
    	// play() then starts from the beginning or rebuilds the player.
    	if(this.isPlay())
    	{
    		this.setPlayPosition(0);
    	}
    	else
    	{
    		this.setPlayPosition(0);
    		this.play();
    	}        
    } 
    
    /**
     * Each call starts a new CaptionLoader thread, so caption loading runs off the calling thread.
     */
    public void setCaptionSrc(String captionSrc) {
        this.setAttrValue("captionSrc", captionSrc);
        Thread thread = new Thread(new CaptionLoader(this));
        thread.start();        
    }    

    public void setControls(String controlValue) {
        this.setAttrValue("controls", controlValue);
        this.updateControlsVisibility();
    }   
    
	@Override
	protected void setMOMLAttribute() {
		super.setMOMLAttribute();
		this.parseLayoutAttrScript("src");
		// captionSrc, controls and volume are applied through their setters, so loading, button
		// state and system volume follow the parsed values.
		this.setCaptionSrc(this.parseLayoutAttrScript("captionSrc"));
		this.parseLayoutAttrScript("caption");
		this.parseLayoutAttrScript("autoPlay");
		this.setControls(this.parseLayoutAttrScript("controls"));
		this.setVolume(this.parseLayoutAttrScript("volume"));
	}       	

    /**
     * Position is in milliseconds; the seek is made only in states listed below, and player errors
     * are ignored.
     */
    public void setPlayPosition(int position) {
        PlayerState state = this.mediaPlayer.getState();
        try {
	        if (state == PlayerState.PREPARED || state == PlayerState.STARTED || state == PlayerState.STOPPED || state == PlayerState.PAUSED || state == PlayerState.COMPLETED) {
	        	this.mediaPlayer.seekTo(position);
	        }
        }
        catch(Exception e)
        {
        }
    }   

	@Override
	public void setPreVisibility(MOMLBaseView comp, int value, int x, int y) {
		super.setPreVisibility(comp, value, x, y);
		if(!this.isInitialUpdated)
		{
			return;
		}
	}

	/**
	 * An empty value reads the music stream as a percentage, e.g. 7 of 15 gives 7*100/15 = 46 and
	 * stores "46". A number is scaled to a stream step with integer division, e.g. "50" with a
	 * maximum of 15 gives 7, and sets the system-wide music volume with no volume UI. A non-number
	 * is printed, keeps the raw string and resets the player gain to full.
	 */
	public void setVolume(String value) {
		this.volumeValue = value;
        if (value.isEmpty()) {
        	this.volumeValue = String.valueOf(this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        }
        else
        {
    		try {
    			int volIdx = Integer.parseInt(value);
    			volIdx = volIdx * this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100;
    			this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volIdx, 0);
    		} catch (Exception e) {
				e.printStackTrace();
	    		this.mediaPlayer.setVolume(1, 1);
    		}
        }
	}    
    
	public void stop() {
        // Acts only when playing, paused or completed. Clearing both flags and removing the
        // surface makes the next play() reset and prepare the player from scratch.
        if (isPlay() || isPaused() || mediaPlayer.getState() == PlayerState.COMPLETED) {
            this.videoSizeKnown = false;
            this.prepared = false;
            this.mediaPlayer.setDisplay(null);            
            this.mediaPlayer.stop();            
            this.removeSurfaceView();
            this.captionWebView.setVisibility(View.INVISIBLE);
            this.captionWebView.loadDataWithBaseURL(null, "&nbsp;", "text/html", "utf-8", null);
            this.updateControlsVisibility();
            this.releaseScreenOn();
        }
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.setDisplay(holder);
            // Reattaches the display and refits whenever the surface size changes, once the video
            // size is known.
            if (this.videoSizeKnown) {
                this.fitVideoToView();
            }
        }		
	}

	public void surfaceCreated(SurfaceHolder holder) {
        // The player is attached to the new holder before any pending play() resumes.
        this.surfaceReady = true;
        this.mediaPlayer.setDisplay(surfaceView.getHolder());

        if (this.playPending) {
            this.playPending = false;
            this.play();
        }		
	}

	/**
	 * The display is detached so the player stops drawing into a surface being destroyed; play()
	 * then waits for a new one.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            if (this.mediaPlayer != null)
            {
            	this.mediaPlayer.setDisplay(null);
            }
        } catch (Exception e) {
        }

        this.surfaceReady = false;
	}
    
	public void updateImage(String url, Drawable d, String scaleType) {
		// Stores the drawable in whichever button entry has this url; the button is refreshed even
		// when no entry matches.
		super.updateImage(url, d, scaleType);
        ImageEntry ie;

        if (url.equals(this.buttonImages.startImage.url)) {
            ie = this.buttonImages.startImage;
            ie.drawable = d;
        } else if (url.equals(this.buttonImages.altImage.url)) {
            ie = this.buttonImages.altImage;
            ie.drawable = d;
        } else if (url.equals(this.buttonImages.extraImage.url)) {
            ie = this.buttonImages.extraImage;
            ie.drawable = d;
        }
        this.updateButtonImage();
	}	
}
