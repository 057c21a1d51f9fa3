/*
 * A registry of one control's script-visible API. It is made through the static factory with the
 * control's version data and parent class, filled by registerProperty and registerMethod, and then
 * queried by name. Properties and methods live in separate maps, so a property and a method may
 * share a name. Registering a name again replaces the earlier entry.
 */
package org.fenmevex.moml.framework.pub.objectapi;

import java.util.HashMap;
import java.util.Map;

/**
 * What a control offers the script layer: its properties and methods, each kept by name with the
 * version that added it, the name that replaces it and the version that deprecated it.
 */
public class ObjectApiInfo {

	/**
	 * An immutable record of one registered member; its constructor is package-private, so only
	 * this package creates one.
	 */
	public static class Member {
		public final String name;
		public final String replacedBy;
		/**
		 * The argument count of a method; properties always get 0.
		 */
		public final int argCount;
		public final String version;
		public final String since;
		public final String deprecated;

		Member(String name, String replacedBy, int argCount, String version, String since, String deprecated) {
			this.name = name;
			this.replacedBy = replacedBy;
			this.argCount = argCount;
			this.version = version;
			this.since = since;
			this.deprecated = deprecated;
		}
	}

	public final String name;
	public final String version;
	public final String since;
	public final String deprecated;
	/**
	 * The parent class passed to the factory, stored as it was given.
	 */
	public final Class<?> parentClass;
	private final Map<String, Member> properties = new HashMap<>();
	private final Map<String, Member> methods = new HashMap<>();

	private ObjectApiInfo(String name, String version, String since, String deprecated, Class<?> parentClass) {
		this.name = name;
		this.version = version;
		this.since = since;
		this.deprecated = deprecated;
		this.parentClass = parentClass;
	}

	/**
	 * The constructor is private, so this factory is the only way to make an instance.
	 */
	public static ObjectApiInfo createObjectApiInfo(String name, String version, String since, String deprecated, Class<?> parentClass) {
		return new ObjectApiInfo(name, version, since, deprecated, parentClass);
	}

	public void registerProperty(String name, String replacedBy, String version, String since, String deprecated) {
		// put replaces any property already registered under the same name.
		properties.put(name, new Member(name, replacedBy, 0, version, since, deprecated));
	}

	public void registerMethod(String name, String replacedBy, int argCount, String version, String since, String deprecated) {
		// Methods go in their own map, so this never touches a property of the same name.
		methods.put(name, new Member(name, replacedBy, argCount, version, since, deprecated));
	}

	/** null when no such property is registered. */
	public Member getProperty(String name) {
		return properties.get(name);
	}

	/** null when no such method is registered. */
	public Member getMethod(String name) {
		return methods.get(name);
	}
}
