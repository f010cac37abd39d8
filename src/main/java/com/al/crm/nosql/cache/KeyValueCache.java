/*
 * Carries a KeyValue together with an ICache, as two plain mutable fields with getters and
 * setters.
 */
package com.al.crm.nosql.cache;

public class KeyValueCache {
	private KeyValue keyValue;
	private ICache icache;

	public KeyValue getKeyValue() {
		return this.keyValue;
	}
	public void setKeyValue(KeyValue keyValue) {
		this.keyValue = keyValue;
	}
	public ICache getIcache() {
		return this.icache;
	}
	public void setIcache(ICache icache) {
		this.icache = icache;
	}

}
