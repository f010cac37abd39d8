/*
 * Servlet filter that empties the current thread's thread-local cache, if one is set, before
 * passing each request down the chain, so a reused request thread does not carry entries over from
 * an earlier request.
 */
package com.al.crm.nosql.cache.web;

import com.al.crm.nosql.cache.AbstractCacheForApp;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class ClearCacheInThread implements Filter {

	public void destroy() {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		if (AbstractCacheForApp.getThreadLocalCache().get() != null) {
			// Clearing happens before chain.doFilter, so entries the request adds remain until the
			// next request on this thread.
			AbstractCacheForApp.getThreadLocalCache().get().clear();
		}
		chain.doFilter(request, response);
	}

	public void init(FilterConfig filterConfig) throws ServletException {
	}

}
