package com.al.uniconfig.util;

import java.util.Properties;

/**
 * Stand-in for the config centre client's PropertyObserver (com.al.uniconfig, not served by any registry):
 * receives the settings that the config centre publishes.
 */
public interface PropertyObserver {

	void handleProperty(Properties props);
}
