/*
 * Part of the Content Engine stand-in (stubs/), written from this project's calls, not from IBM's API.
 * A view of an object's properties: the values set and not yet saved, over the stored ones.
 */
package com.filenet.api.property;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Properties implements Iterable<Property> {
	private final Map<String, Object> pending;
	private final Map<String, Object> stored;

	/**
	 * @param pending values set on this object, written by putObjectValue
	 * @param stored the saved values, or null when there are none
	 */
	public Properties(Map<String, Object> pending, Map<String, Object> stored) {
		this.pending = pending;
		this.stored = stored;
	}

	public Property get(String name) {
		if (pending.containsKey(name) || stored == null) {
			return new Property(name, pending.get(name));
		}
		return new Property(name, stored.get(name));
	}

	public String getStringValue(String name) {
		return get(name).getStringValue();
	}

	public void putObjectValue(String name, Object value) {
		pending.put(name, value);
	}

	public Iterator<Property> iterator() {
		Set<String> names = new LinkedHashSet<String>();
		if (stored != null) {
			names.addAll(stored.keySet());
		}
		names.addAll(pending.keySet());
		List<Property> properties = new ArrayList<Property>();
		for (String name : names) {
			properties.add(get(name));
		}
		return properties.iterator();
	}
}
