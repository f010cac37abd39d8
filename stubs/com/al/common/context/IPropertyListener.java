package com.al.common.context;

/**
 * Stand-in for com.al.common.context.IPropertyListener (the maker's global settings, not served by any registry).
 */
public interface IPropertyListener {

	void changed(PropertyEvent event);
}
