/*
 * The base control view. It attaches itself to its parent, or to the context's root view, when it
 * is built. It reads attributes from its ElementInfo and falls back to subclass defaults, and it
 * turns the layout attribute into FrameLayout margins and size. initialUpdate runs
 * setMOMLAttribute and then onInitialUpdate, which asks the per-view MOMLImageCache for
 * defaultImg. The cache later calls updateImage on the main thread, which stores the drawable in
 * defaultDw and sets it as the background of getImgView. Subclasses change parts of this path
 * through the hooks getDefaultAttrValue, preUpdateImage, postUpdateImage, getImgView and
 * addTextAlignDefault.
 */
package org.fenmevex.moml.core.framework;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;
import org.fenmevex.moml.framework.util.MOMLMisc;

/**
 * The base of every control: its markup element, its place in the layout, its background image
 * and its script events. The caller starts it with initialUpdate().
 */
public class MOMLBaseView extends FrameLayout {
	/**
	 * The key under which the defaultImg result comes back to updateImage; it tells that image
	 * apart from other keys.
	 */
	private static final String DEFAULT_IMG_KEY = "defaultImg";

	/**
	 * The element whose attribute map every getter and setter here reads and writes.
	 */
	public ElementInfo uiElement;
	/**
	 * The inner widget of a subclass; this base class never assigns it, so it stays null here.
	 */
	protected View ctrlView;
	/** x, y, width and height in pixels; width and height may be WRAP_CONTENT. */
	protected float[] ctrlLayoutValues = new float[4];
	/**
	 * The last layout string applied; the default is position 0,0 at the content's size.
	 */
	protected String layoutValue = "0,0,auto,auto";
	/**
	 * Set once initialUpdate finishes; isUpdateNeedAttr returns true only before that.
	 */
	protected boolean isInitialUpdated;
	protected Drawable defaultDw;
	/**
	 * One cache per view; each load result is posted back to this view's updateImage.
	 */
	protected MOMLImageCache imgCache = new MOMLImageCache(this);
	private final MOMLContext momlContext;

	public MOMLBaseView(MOMLContext momlContext, MOMLUIFrameLayout parent, ElementInfo elementInfo) {
		super(momlContext.getMomlView().getContext());
		this.momlContext = momlContext;
		// Next the view attaches itself at once: to parent when one is given, else to the
		// context's root view.
		this.uiElement = elementInfo;
		(parent != null ? parent : momlContext.getMomlView()).addView(this);
	}

	/** Applies every attribute once, then lets the control finish; setters act alone after it. */
	public void initialUpdate() {
		// The order matters: attributes, layout included, are applied before onInitialUpdate, so
		// image loading sees the width and height already computed.
		setMOMLAttribute();
		onInitialUpdate();
		// Set last, so setters that call isUpdateNeedAttr during the first pass still see the
		// initial state.
		isInitialUpdated = true;
	}

	public String getAttrValue(String attrName) {
		String value = uiElement.getAttrValue(attrName);
		// Falls back to the subclass default only when the element lacks the attribute; an empty
		// value given in markup is returned as it is.
		return value != null ? value : getDefaultAttrValue(attrName);
	}

	public void setAttrValue(String attrName, String value) {
		uiElement.setAttrValue(attrName, value);
	}

	protected String getDefaultAttrValue(String attrName) {
		return null;
	}

	/** The script engine is not part of this library: the script is the value itself. */
	protected String parseLayoutAttrScript(String attrName) {
		// The value is stored back, so the element holds it even when it came from the default.
		String value = getAttrValue(attrName);
		setAttrValue(attrName, value);
		return value;
	}

	protected boolean isUpdateNeedAttr(String attrName) {
		// Ignores the name: before initialUpdate every attribute needs applying and after it none
		// does, unless a subclass overrides this.
		return !isInitialUpdated;
	}

	/** A markup that gives only the deprecated name keeps working under the new one. */
	protected void copyDeprecatedAttr(String oldName, String newName) {
		String oldValue = uiElement.getAttrValue(oldName);
		// Copies only when the new name is absent, so a markup that gives both keeps the new
		// value.
		if (oldValue != null && uiElement.getAttrValue(newName) == null) {
			uiElement.setAttrValue(newName, oldValue);
		}
	}

	protected void setMOMLAttribute() {
		invalidateMomlLayout();
	}

	/** Places the view from layout = "x,y,width,height"; "auto" is the content's size. */
	protected void invalidateMomlLayout() {
		String value = getAttrValue("layout");
		layoutValue = value != null ? value : "0,0,auto,auto";
		String[] values = MOMLMisc.splitValues(layoutValue);
		// Example: "10,20,auto" gives x and y of 10 and 20 scaled by density, an auto width, and
		// WRAP_CONTENT for the missing height.
		for (int i = 0; i < ctrlLayoutValues.length; i++) {
			// Missing entries and "auto" become WRAP_CONTENT (-2); every other value goes through
			// parseSize.
			ctrlLayoutValues[i] = i >= values.length || values[i].equals("auto")
					? LayoutParams.WRAP_CONTENT : MOMLDimensionParser.parseSize(values[i], this);
		}
		// Width and height are cut to int for the params; x and y become left and top margins, so
		// the placement is relative to the parent's top-left corner.
		LayoutParams params = new LayoutParams((int) ctrlLayoutValues[2], (int) ctrlLayoutValues[3]);
		params.leftMargin = (int) ctrlLayoutValues[0];
		params.topMargin = (int) ctrlLayoutValues[1];
		setLayoutParams(params);
	}

	protected void onInitialUpdate() {
		// Runs after setMOMLAttribute, so ctrlLayoutValues already hold the size the image is
		// scaled to.
		requestImageLoading();
	}

	public void onRatioChanged() {
		// Reads the layout attribute again and builds new layout params from it.
		invalidateMomlLayout();
	}

	/** Loads defaultImg, beside the document, at the view's size. */
	protected void requestImageLoading() {
		String image = getAttrValue("defaultImg");
		if (MOMLMisc.hasValue(image)) {
			// With an auto width or height (-2), the image keeps its own size, because the cache
			// scales only when both values are positive.
			imgCache.loadImage(momlContext, MOMLMisc.resolvePath(uiElement.getRelativePath(), image), DEFAULT_IMG_KEY,
					(int) ctrlLayoutValues[2], (int) ctrlLayoutValues[3], "SHOW");
		}
	}

	public void updateImage(String url, Drawable d, String mode) {
		// preUpdateImage runs first so defaultDw is current before it becomes the background;
		// postUpdateImage then redraws.
		preUpdateImage(url, d);
		// The background is always defaultDw, whatever key came in, so an image under another key
		// changes nothing here unless a subclass's preUpdateImage handles it.
		getImgView().setBackground(defaultDw);
		postUpdateImage(url, mode);
	}

	protected void preUpdateImage(String url, Drawable d) {
		// Only the defaultImg key updates defaultDw; other keys are left to subclasses.
		if (DEFAULT_IMG_KEY.equals(url)) {
			defaultDw = d;
		}
	}

	protected void postUpdateImage(String url, String mode) {
		getImgView().invalidate();
	}

	public View getCtrlView() {
		return ctrlView;
	}

	public View getImgView() {
		// Images go on this view itself unless a subclass returns another view.
		return this;
	}

	public Context getWindowContext() {
		return getContext();
	}

	public MOMLContext getMomlContext() {
		return momlContext;
	}

	protected String addTextAlignDefault(String textAlign) {
		// A hook for subclasses to add alignment tokens that are missing; here the value comes
		// back unchanged.
		return textAlign;
	}

	/** false for an empty value or an unknown token; then the view keeps its gravity. */
	protected boolean setViewAlign(String align, TextView view) {
		if (!MOMLMisc.hasValue(align)) {
			return false;
		}
		// Tokens are OR-ed together: "bottom|left" gives Gravity.BOTTOM | Gravity.LEFT.
		int gravity = 0;
		for (String token : addTextAlignDefault(align).split("\\|")) {
			int tokenGravity = toGravity(token.trim());
			// One unknown token rejects the whole value before setGravity, so no partial alignment
			// is ever applied.
			if (tokenGravity < 0) {
				return false;
			}
			gravity |= tokenGravity;
		}
		view.setGravity(gravity);
		return true;
	}

	private static int toGravity(String token) {
		// Names are case-sensitive; -1 marks an unknown name.
		switch (token) {
			case "left": return Gravity.LEFT;
			case "right": return Gravity.RIGHT;
			case "hCenter": return Gravity.CENTER_HORIZONTAL;
			case "top": return Gravity.TOP;
			case "bottom": return Gravity.BOTTOM;
			case "vCenter": return Gravity.CENTER_VERTICAL;
			case "center": return Gravity.CENTER;
			default: return -1;
		}
	}

	/** autoSize: bit 1, the layout follows the text; bit 2, the font shrinks to fit. */
	public int getAutoSizeMode() {
		try {
			// A missing or non-numeric autoSize gives 0, which means no auto sizing;
			// Integer.parseInt(null) also throws NumberFormatException.
			return Integer.parseInt(getAttrValue("autoSize"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Bit 4 set: the control takes no taps of its own. */
	protected int getFunctionCallType() {
		// The base control returns 0, with no bits set.
		return 0;
	}

	protected void setTouchListener(View view) {
		// A click calls the function that this control's onClick attribute names.
		view.setOnClickListener(v -> fireEvent("onClick"));
	}

	/** Calls the function that the attribute names, e.g. onComplete. */
	public void fireEvent(String event) {
		// The attribute value is the function name; when it is absent, callFunction does nothing.
		momlContext.callFunction(this, getAttrValue(event));
	}

	public void remove() {
		// Does nothing when the view is not attached.
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
	}

	/** Tells the control that comp is about to change its visibility. */
	public void setPreVisibility(MOMLBaseView comp, int value, int x, int y) {
	}
}
