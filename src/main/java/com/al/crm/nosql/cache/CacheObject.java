/*
 * Pairs a stored object with a class name string, held as two plain mutable fields.
 */
package com.al.crm.nosql.cache;

public class CacheObject {
	private String clz;
	private Object obj;
	
	public void setClz(String clz) {
		this.clz = clz;
	}
	public String getClz() {
		return clz;
	}
	public void setObj(Object obj) {
		this.obj = obj;
	}
	public Object getObj() {
		return obj;
	}	
}
