package com.al.crm.cacheservice;

import com.al.crm.nosql.cache.CacheFactory;
import com.al.crm.nosql.cache.ICache;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.springframework.remoting.httpinvoker.SimpleHttpInvokerServiceExporter;

/**
 * Stand-in for the maker's remote cache service (not served by any registry), which CacheProxy
 * (cache.backend=proxy) calls: exports ICache instances of this library, made by CacheFactory from
 * settings files on the classpath, through Spring's HTTP invoker on 127.0.0.1.
 * A plain settings file is served at /cache, dbKey=settingsFile at /cache/dbKey (cacheProxy.enableRoute=true);
 * cacheProxy.serviceUrl=http://127.0.0.1:port/cache.
 * Usage: CacheServiceServer port settingsFile|dbKey=settingsFile...
 */
public class CacheServiceServer {

	/** port 0 picks a free port: getAddress().getPort() */
	public static HttpServer start(int port, String... settings) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		for (String s : settings) {
			int eq = s.indexOf('=');
			SimpleHttpInvokerServiceExporter exporter = new SimpleHttpInvokerServiceExporter();
			exporter.setServiceInterface(ICache.class);
			exporter.setService(CacheFactory.getInstance().getCache(s.substring(eq + 1)));
			exporter.afterPropertiesSet();
			server.createContext(eq < 0 ? "/cache" : "/cache/" + s.substring(0, eq), exporter);
		}
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
	}
}
