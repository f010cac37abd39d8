/*
 * Cache key for a database query result, made of selectId followed by optional parts for the query
 * parameter, paging and suffix. Setters may change qryParam, offset and limit after construction,
 * so the key is rebuilt on every getKey, equals and hashCode call rather than stored. That also
 * means a key changed while it sits in a hash-based collection will no longer be found there.
 */
package com.al.crm.nosql.cache.ibatis;

import com.al.crm.nosql.cache.ICacheKey;

/**
 * 数据库查询结果的缓存key：selectId + 查询参数、offset、limit和key后缀
 */
public class DbQryCacheKey implements ICacheKey {

	private String selectId;
	private String qryParam;
	private String sql;
	private String keySuffix;
	private String offset;
	private String limit;

	public DbQryCacheKey(String selectId, String qryParam, String sql, String keySuffix) {
		this.selectId = selectId;
		this.qryParam = qryParam;
		this.sql = sql;
		this.keySuffix = keySuffix;
	}

	public String getSelectId() {
		return selectId;
	}

	public String getSql() {
		return sql;
	}

	public void setQryParam(String qryParam) {
		this.qryParam = qryParam;
	}

	public void setOffset(String offset) {
		this.offset = offset;
	}

	public void setLimit(String limit) {
		this.limit = limit;
	}

	/**
	 * @return 不包含selectId的key部分，RemoveKeyOnUpdatePlugin以selectId + 此部分还原key
	 */
	public String getKeyWithoutSelectId() {
		// Example: selectId mb.byId, qryParam 1, no paging and suffix t1 give the key
		// mb.byId:1:St1, whose part without selectId is :1:St1.
		StringBuilder sb = new StringBuilder();
		if (qryParam != null) {
			sb.append(':').append(qryParam);
		}
		// If either bound is set, both tags are written, so a missing one prints as null; offset 0
		// with no limit gives :O0:Lnull.
		if (offset != null || limit != null) {
			sb.append(":O").append(offset).append(":L").append(limit);
		}
		if (keySuffix != null) {
			sb.append(":S").append(keySuffix);
		}
		return sb.toString();
	}

	public String getSelectIdWithSqlHashCode() {
		// A null sql maps to 0, so selectId x with no sql gives x_0.
		return selectId + "_" + (sql == null ? 0 : sql.hashCode());
	}

	public String getKeyGroupId() {
		return selectId;
	}

	public String getKey() {
		return selectId + getKeyWithoutSelectId();
	}

	@Override
	public String toString() {
		return getKey();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DbQryCacheKey && getKey().equals(((DbQryCacheKey) obj).getKey());
	}

	@Override
	public int hashCode() {
		return getKey().hashCode();
	}
}
