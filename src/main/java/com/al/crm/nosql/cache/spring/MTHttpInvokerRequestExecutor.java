/*
 * Builds a Spring HTTP invoker request executor on Commons HttpClient that keeps its connection
 * pool limits in fields and pushes each change to the client's connection manager parameters. The
 * no-arg constructor applies the defaults of 300 total and 100 per host, while the other
 * constructors set the total to twice the per-host value. setTimeout converts seconds to
 * milliseconds for both the connect and the read timeout.
 */
package com.al.crm.nosql.cache.spring;

import org.apache.commons.httpclient.HostConfiguration;
import org.springframework.remoting.httpinvoker.CommonsHttpInvokerRequestExecutor;

/**
 * 用于设置httpClient多线程连接的本方法
 */
public class MTHttpInvokerRequestExecutor extends CommonsHttpInvokerRequestExecutor {

	/**
	 * 50*6 gives 300 connections in total.
	 */
	public static int DEFAULT_MAX_TOTAL_CONNECTIONS = 50*6;
	public static int DEFAULT_MAX_CONNECTIONS_PER_HOST = 100;
	
	private int maxTotalConnections = DEFAULT_MAX_TOTAL_CONNECTIONS;
	private int maxConnectionsPerHost = DEFAULT_MAX_CONNECTIONS_PER_HOST;
	
	public MTHttpInvokerRequestExecutor() {
		 this.setMaxTotalConnections(this.maxTotalConnections);
		 this.setMaxConnectionsPerHost(this.maxConnectionsPerHost);
	}
	
	public MTHttpInvokerRequestExecutor(int maxConnections, int timeout) {
		// Example: maxConnections 20 gives 40 in total and 20 per host.
		this.setMaxTotalConnections(maxConnections*2);
		this.setMaxConnectionsPerHost(maxConnections);
		this.setTimeout(timeout);
	}
	
	public MTHttpInvokerRequestExecutor(int maxConnections) {
		this.setMaxTotalConnections(maxConnections*2);
		this.setMaxConnectionsPerHost(maxConnections);
	}
	
	public void setMaxTotalConnections(int maxTotalConnections) {
		this.maxTotalConnections = maxTotalConnections;
		this.getHttpClient().getHttpConnectionManager().getParams().setMaxTotalConnections(this.maxTotalConnections);
	}
	
	public int getMaxTotalConnections() {
		return this.maxTotalConnections;
	}
	
	public void setMaxConnectionsPerHost(int maxConnectionsPerHost) {
		this.maxConnectionsPerHost = maxConnectionsPerHost;
		// ANY_HOST_CONFIGURATION makes this limit the default for every host.
		this.getHttpClient().getHttpConnectionManager().getParams().setMaxConnectionsPerHost(HostConfiguration.ANY_HOST_CONFIGURATION, this.maxConnectionsPerHost);
	}
	
	public int getMaxConnectionsPerHost() {
		return this.maxConnectionsPerHost;
	}
	
	public void setTimeout(int timeout) {
		// Seconds become milliseconds, e.g. 30 becomes 30000.
		this.setConnectTimeout(timeout * 1000);
		this.setReadTimeout(timeout * 1000);
	}
	
}
