/*
 * Pairs a string cls with a value obj of type T, exposed through plain getters and setters.
 */
package com.al.crm.nosql.cache.util;

public class JsonMap<T> {

	private String cls;

	private T obj;

	public String getCls() {
		return cls;
	}

	public void setCls(String cls) {
		this.cls = cls;
	}

	public T getObj() {
		return obj;
	}

	public void setObj(T obj) {
		this.obj = obj;
	}

}
