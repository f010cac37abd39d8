/*
 * Lists five states in order from INIT to STOPPED, with a starting and a stopping step between.
 */
package com.al.crm.nosql.cache;

/**
 * Lifecycle states.
 */
public enum State {
	INIT,
	STARTING,
	STARTED,
	STOPING,
	STOPPED;

}
