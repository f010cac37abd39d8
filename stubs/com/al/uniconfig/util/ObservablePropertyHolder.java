package com.al.uniconfig.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the config centre client's ObservablePropertyHolder (com.al.uniconfig, not served by any registry).
 * It holds each module's current settings in memory and hands published changes to every observer.
 */
public class ObservablePropertyHolder {

	private static List<PropertyObserver> observers = new CopyOnWriteArrayList<PropertyObserver>();

	private static Map<String, Properties> modules = new ConcurrentHashMap<String, Properties>();

	public static void addObserver(PropertyObserver observer) {
		observers.add(observer);
	}

	public static Object getPropertyFrom(Properties props, String module, String key) {
		return props.getProperty(key);
	}

	public static Map<String, Object> getPropertyByPrefix(Properties props, String module, String prefix) {
		Map<String, Object> result = new HashMap<String, Object>();
		for (String key : props.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				result.put(key, props.getProperty(key));
			}
		}
		return result;
	}

	/**
	 * the config centre's current settings of a module
	 */
	public static Properties getProperties(String module) {
		Properties props = modules.get(module);
		return props == null ? new Properties() : props;
	}

	/**
	 * the config centre's side: stores the changed settings of a module and publishes them to every observer
	 */
	public static void publish(String module, Properties changed) {
		Properties props = new Properties();
		props.putAll(getProperties(module));
		props.putAll(changed);
		modules.put(module, props);
		for (PropertyObserver observer : observers) {
			observer.handleProperty(changed);
		}
	}
}
