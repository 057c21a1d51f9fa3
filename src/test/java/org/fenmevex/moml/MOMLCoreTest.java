/*
 * Tests size parsing, path resolution, resource loading, the deprecated attribute giving way and
 * text alignment, using root, momlContext, activity and label() from MOMLTestBase.
 */
package org.fenmevex.moml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.view.Gravity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.fenmevex.moml.core.framework.MOMLDimensionParser;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.object.File;
import org.fenmevex.moml.framework.pub.ui.MOMLUILabel;
import org.fenmevex.moml.framework.util.MOMLMisc;
import org.junit.Test;

public class MOMLCoreTest extends MOMLTestBase {

	@Test
	public void parseSizeTakesUnitsAndPixelsElseMinusOne() {
		// 14 units come out as 14 pixels, which holds only when the test display's density is 1.
		assertEquals(14f, MOMLDimensionParser.parseSize("14", root), 0);
		assertEquals(7.5f, MOMLDimensionParser.parseSize(" 7.5px", root), 0);
		assertEquals(-1f, MOMLDimensionParser.parseSize("abc", root), 0);
		assertEquals(-1f, MOMLDimensionParser.parseSize(null, root), 0);
	}

	@Test
	public void pathsKeepTheirSchemeElseJoinTheDocumentOrAssets() {
		assertEquals("ui/a.png", MOMLMisc.resolvePath("ui/", "a.png"));
		// A leading "/" stops the document path from being joined.
		assertEquals("/sdcard/a.png", MOMLMisc.resolvePath("ui/", "/sdcard/a.png"));
		assertEquals("storage:/a.png", MOMLMisc.resolvePath("ui/", "storage:/a.png"));
		MOMLContext.ResFileManager files = momlContext.getResFileManager();
		assertEquals("embed:/ui/a.png", files.calculateResPath("ui/a.png"));
		// A scheme survives calculateResPath; only bare paths gain "embed:/".
		assertEquals("https://example.com/a.png", files.calculateResPath("https://example.com/a.png"));
	}

	@Test
	public void resourcesReadAssetsAndStorageFilesElseNull() throws IOException {
		// The file goes under the files directory so that "storage:/doc/note.txt" resolves to it.
		Path file = activity.getFilesDir().toPath().resolve("doc/note.txt");
		Files.createDirectories(file.getParent());
		Files.write(file, "note".getBytes(StandardCharsets.UTF_8));
		MOMLContext.ResFileManager files = momlContext.getResFileManager();
		assertEquals("note", File.getStringFromStream(files.getResource("storage:/doc/note.txt")));
		// Reads a bundled asset and checks only its first character.
		assertEquals("1", File.getStringFromStream(files.getResource("ui/cap.srt")).substring(0, 1));
		assertNull(files.getResource("ui/missing.txt"));
		assertNull(momlContext.getResourceManager().getResourceAssetFileDescriptor("ui/missing.mp4"));
		// A missing storage font gives null through the isFile check, not through an exception.
		assertNull(momlContext.getFontManager().getTypeface("storage:/doc/missing.ttf", 0));
	}

	@Test
	public void deprecatedAttrGivesWayToTheNewOne() {
		// The markup gives both fontColor and textColor, and the label must show textColor's blue.
		MOMLUILabel label = label("text", "a", "fontColor", "#ff0000", "textColor", "#0000ff");
		assertEquals(Color.BLUE, label.getCtrlView().getCurrentTextColor());
	}

	@Test
	public void emptyTextAlignIsRefused() {
		MOMLUILabel label = label("text", "a", "textAlign", "bottom");
		// An empty value makes setViewAlign return false, so the label keeps its gravity and its
		// stored attribute.
		label.setTextAlign("");
		// The test expects LEFT to be added to the "bottom" given in the markup.
		assertEquals(Gravity.BOTTOM | Gravity.LEFT, label.getCtrlView().getGravity());
		assertEquals("bottom", label.getAttrValue("textAlign"));
	}
}
