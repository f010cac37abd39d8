/*
 * Declares one lookup that lists select ids for a table name and a where clause.
 */
package com.al.crm.nosql.cache;

import java.util.List;

public interface ICacheToolBox {

	List<String> listSelectIds(String tabName, String whereClause);
}
