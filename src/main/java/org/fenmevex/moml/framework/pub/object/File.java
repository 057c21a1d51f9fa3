/*
 * A static helper whose try-with-resources closes the stream even when reading fails; a null
 * stream throws NullPointerException.
 */
package org.fenmevex.moml.framework.pub.object;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class File {

	/** Reads the whole stream as UTF-8 text and closes it. */
	public static String getStringFromStream(InputStream is) throws IOException {
		try (InputStream in = is) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
