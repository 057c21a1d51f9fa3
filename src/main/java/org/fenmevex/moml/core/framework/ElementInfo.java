/*
 * Holds one parsed element's name, source path and its own mutable attribute map; views read
 * attributes through it and write updated values back into it.
 */
package org.fenmevex.moml.core.framework;

import java.util.HashMap;
import java.util.Map;

/**
 * One markup element: its name ("LABEL", "VIDEO", ...), the path of the document it came from
 * ("ui/") and its attributes.
 */
public class ElementInfo {
	private final String name;
	private final String relativePath;
	private final Map<String, String> attrs;

	public ElementInfo(String name, String relativePath, Map<String, String> attrs) {
		this.name = name;
		this.relativePath = relativePath;
		// The map is copied, so later puts here and later changes to the caller's map stay apart.
		this.attrs = new HashMap<>(attrs);
	}

	public String getName() {
		return name;
	}

	public String getRelativePath() {
		return relativePath;
	}

	/** null when the element does not give the attribute. */
	public String getAttrValue(String attrName) {
		return attrs.get(attrName);
	}

	public void setAttrValue(String attrName, String value) {
		attrs.put(attrName, value);
	}
}
