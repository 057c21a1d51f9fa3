/*
 * The per-window hub. It owns the root FrameLayout and three inner managers that share its
 * Context: ResFileManager maps markup paths to asset or file streams, ResourceManager opens asset
 * file descriptors, and FontManager loads and caches typefaces. Script calls go through one
 * optional ScriptHandler that the app sets, and callFunction drops a call when none is set.
 * setError only logs.
 */
package org.fenmevex.moml.framework.pub.core;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.fenmevex.moml.core.framework.MOMLBaseView;
import org.fenmevex.moml.framework.util.MOMLMisc;

/**
 * One window of MOML controls: the view they are shown in, the files and fonts they load, the
 * errors they report and the script functions they call.
 */
public class MOMLContext {

	/**
	 * Stands in for the framework's script engine, which this library does not hold: the app sets
	 * one handler, and every script function call of the controls (events, link clicks) reaches it.
	 */
	public interface ScriptHandler {
		void call(MOMLBaseView view, String function, Object... args);
	}

	/**
	 * The prefix that marks an asset path; the part after it is passed to the AssetManager.
	 */
	private static final String EMBED = "embed:/";
	/**
	 * The prefix of a path under the app's files directory.
	 */
	private static final String STORAGE = "storage:";

	private final Context context;
	private final FrameLayout momlView;
	/**
	 * Inner classes rather than static ones, so each manager reaches this context's Context.
	 */
	private final ResFileManager resFileManager = new ResFileManager();
	private final ResourceManager resourceManager = new ResourceManager();
	private final FontManager fontManager = new FontManager();
	/**
	 * null until setScriptHandler is called; calls made before then are dropped.
	 */
	private ScriptHandler scriptHandler;

	public MOMLContext(Context context) {
		this.context = context;
		this.momlView = new FrameLayout(context);
	}

	/** The view that the app shows; controls without a parent join it. */
	public FrameLayout getMomlView() {
		return momlView;
	}

	public ResFileManager getResFileManager() {
		return resFileManager;
	}

	public ResourceManager getResourceManager() {
		return resourceManager;
	}

	public FontManager getFontManager() {
		return fontManager;
	}

	public void setScriptHandler(ScriptHandler scriptHandler) {
		this.scriptHandler = scriptHandler;
	}

	/** Calls the script function through the handler; nothing when the name is empty. */
	public void callFunction(MOMLBaseView view, String function, Object... args) {
		// No handler, or a null or empty name, means no call and no error.
		if (scriptHandler != null && MOMLMisc.hasValue(function)) {
			scriptHandler.call(view, function, args);
		}
	}

	public void setError(String code, String title, String message) {
		// Only logs to Logcat under the MOML tag; nothing is shown or thrown.
		Log.e("MOML", code + " (" + title + "): " + message);
	}

	public class ResFileManager {

		/** A path with no scheme is an asset: "a/b.png" gives "embed:/a/b.png". */
		public String calculateResPath(String path) {
			return MOMLMisc.resolvePath(EMBED, path);
		}

		/** The asset or file behind the path; null when it can't be read. */
		public InputStream getResource(String path) {
			String resPath = calculateResPath(path);
			try {
				// After this check, the asset name is the part after "embed:/", e.g. "ui/a.png".
				if (resPath.startsWith(EMBED)) {
					return context.getAssets().open(resPath.substring(EMBED.length()));
				}
				if (resPath.startsWith(STORAGE)) {
					resPath = convertStoragePathToAbsolutePath(resPath);
				}
				return new FileInputStream(resPath.replaceFirst("^file:(//)?", ""));
			} catch (IOException e) {
				return null;
			}
		}

		/** "storage:/a/b" gives the app's files directory + "/a/b". */
		public String convertStoragePathToAbsolutePath(String path) {
			// Everything after "storage:" is joined to getFilesDir, so "storage:/doc/note.txt"
			// becomes doc/note.txt in the files directory.
			return new File(context.getFilesDir(), path.substring(STORAGE.length())).getPath();
		}
	}

	public class ResourceManager {

		/** null when the asset is missing or stored compressed. */
		public AssetFileDescriptor getResourceAssetFileDescriptor(String assetPath) {
			try {
				// Both failures arrive as an IOException and are caught here.
				return context.getAssets().openFd(assetPath);
			} catch (IOException e) {
				return null;
			}
		}
	}

	public class FontManager {
		/**
		 * A cache keyed by name#style, e.g. "serif#1"; nothing here clears it.
		 */
		private final Map<String, Typeface> typefaces = new HashMap<>();

		/**
		 * "embed:/" and "storage:" names are font files, other names font families. The same name
		 * and style give the same object; null when the file can't be loaded.
		 */
		public Typeface getTypeface(String name, int style) {
			// computeIfAbsent stores nothing when the loader returns null, so a font that failed
			// is tried again on the next call.
			return typefaces.computeIfAbsent(name + "#" + style, key -> loadTypeface(name, style));
		}

		private Typeface loadTypeface(String name, int style) {
			try {
				if (name.startsWith(EMBED)) {
					return Typeface.create(Typeface.createFromAsset(context.getAssets(), name.substring(EMBED.length())), style);
				}
				if (name.startsWith(STORAGE)) {
					File file = new File(resFileManager.convertStoragePathToAbsolutePath(name));
					// A missing file returns null before createFromFile is tried.
					return file.isFile() ? Typeface.create(Typeface.createFromFile(file), style) : null;
				}
				// Other names go to Typeface.create as family names, e.g. "serif".
				return Typeface.create(name, style);
			} catch (RuntimeException e) {
				return null;
			}
		}
	}
}
