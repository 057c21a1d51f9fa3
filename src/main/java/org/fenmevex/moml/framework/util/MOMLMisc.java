/*
 * Static helpers for attribute strings and paths. null is accepted only where a method checks for
 * it; elsewhere it throws NullPointerException.
 */
package org.fenmevex.moml.framework.util;

import java.util.Arrays;
import java.util.Locale;

/**
 * String and path helpers shared by the controls.
 */
public final class MOMLMisc {

	private MOMLMisc() {
	}

	public static boolean hasValue(String value) {
		// Empty counts as no value, but whitespace such as " " still counts.
		return value != null && value.length() > 0;
	}

	public static boolean isNotEmpty(String value) {
		return hasValue(value);
	}

	public static boolean isEqual(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** "a, b" gives {"a", "b"}. */
	public static String[] splitValues(String values) {
		// String.split drops trailing empty parts: "a,b," gives {"a","b"}, while "a,,b" keeps an
		// empty middle entry.
		String[] parts = values.split(",");
		for (int i = 0; i < parts.length; i++) {
			parts[i] = parts[i].trim();
		}
		return parts;
	}

	/** Exact match of one "|"-separated token: "numberPassword" does not contain "number". */
	public static boolean containsToken(String value, String token) {
		// The match includes case and spacing: "a | b" contains " b" but not "b".
		return value != null && Arrays.asList(value.split("\\|")).contains(token);
	}

	public static String normalizeValue(String value) {
		return value == null ? null : value.trim().toLowerCase(Locale.US);
	}

	public static boolean toBoolean(String value) {
		// Only an exact "true" or "1" is true; "TRUE" and " true" are false.
		return "true".equals(value) || "1".equals(value);
	}

	/** A path with a scheme ("embed:/", "storage:", "http://") or a leading "/" stays as it is. */
	public static String resolvePath(String relativePath, String path) {
		// A null relativePath returns path unchanged. No separator is added, so relativePath must
		// end with "/": ("ui", "a.png") gives "uia.png".
		if (path.startsWith("/") || path.matches("[A-Za-z][A-Za-z0-9+.-]*:.*") || relativePath == null) {
			return path;
		}
		return relativePath + path;
	}

	public static String getDirName(String path) {
		int slash = path.lastIndexOf('/');
		// "a/b/c.txt" gives "a/b"; a path with no slash gives "".
		return slash < 0 ? "" : path.substring(0, slash);
	}

	public static String getFileName(String path) {
		// With no slash, lastIndexOf is -1 and the whole path comes back.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static String getExtension(String path) {
		int dot = path.lastIndexOf('.');
		// The dot must come after the last slash: "a.d/file" gives "", and "f.tar.gz" gives "gz".
		return dot > path.lastIndexOf('/') ? path.substring(dot + 1) : "";
	}
}
