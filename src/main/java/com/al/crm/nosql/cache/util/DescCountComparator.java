/*
 * Orders KeyCount values by count from largest to smallest, with equal counts comparing as equal.
 */
package com.al.crm.nosql.cache.util;

import com.al.crm.nosql.cache.KeyCount;

import java.util.Comparator;

public class DescCountComparator implements Comparator<KeyCount> {

	public int compare(KeyCount kc1, KeyCount kc2) {
		if (kc1.getCount() > kc2.getCount())
			return -1;
		else if (kc1.getCount() == kc2.getCount())
			return 0;
		else
			return 1;
	}

}
