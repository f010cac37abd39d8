package com.al.common.context;

/**
 * Stand-in for com.al.common.context.PropertyEvent (the maker's global settings, not served by any registry):
 * one global setting that changed.
 */
public class PropertyEvent {

	private String key;

	private String value;

	public PropertyEvent(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
