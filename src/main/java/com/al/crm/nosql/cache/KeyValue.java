/*
 * Holds a command string together with a key and a value. All three are set once in the
 * constructor and then only read through getters.
 */
package com.al.crm.nosql.cache;

public class KeyValue {
	private String cmd;
	private Object key;
	private Object value;

	public KeyValue(String cmd, Object key, Object value) {
		this.cmd = cmd;
		this.key = key;
		this.value = value;
	}

	public String getCmd() {
		return this.cmd;
	}
	public Object getKey() {
		return this.key;
	}
	public Object getValue() {
		return this.value;
	}

}
