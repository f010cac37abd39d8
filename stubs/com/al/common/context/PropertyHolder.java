package com.al.common.context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for com.al.common.context.PropertyHolder (the maker's global settings, not served by any registry):
 * holds global settings and fires an event at every listener when one is set.
 */
public class PropertyHolder {

	private static List<IPropertyListener> listeners = new CopyOnWriteArrayList<IPropertyListener>();

	private static Map<String, String> properties = new ConcurrentHashMap<String, String>();

	public static void addListener(IPropertyListener listener) {
		listeners.add(listener);
	}

	public static void setProperty(String key, String value) {
		properties.put(key, value);
		PropertyEvent event = new PropertyEvent(key, value);
		for (IPropertyListener listener : listeners) {
			listener.changed(event);
		}
	}
}
