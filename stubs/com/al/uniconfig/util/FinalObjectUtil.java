package com.al.uniconfig.util;

import java.lang.reflect.Field;

/**
 * Stand-in for the config centre client's FinalObjectUtil (com.al.uniconfig, not served by any registry):
 * sets the value of a static field.
 */
public class FinalObjectUtil {

	public static void setValue(Field field, Object value) throws Exception {
		field.setAccessible(true);
		field.set(null, value);
	}
}
