package com.al.crm.nosql.cache.util;

import com.al.uniconfig.util.ObservablePropertyHolder;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * 缓存客户端的公共工具方法
 */
public class Utils {

	/** 统一配置中心中缓存客户端配置所属的模块名，可由cache.client.module在运行时重置 */
	public static String CACHE_CLIENT_MODULE = "crm-cache-client";

	private static final Gson gson = new Gson();

	private static final Set<Class<?>> BASIC_TYPES = new HashSet<Class<?>>(Arrays.<Class<?>> asList(
			String.class, Boolean.class, Character.class, Byte.class, Short.class, Integer.class, Long.class,
			Float.class, Double.class));

	/** 表名列表之后出现则表示列表结束的SQL关键字 */
	private static final Set<String> SQL_WORDS = new HashSet<String>(Arrays.asList("WHERE", "JOIN", "LEFT",
			"RIGHT", "INNER", "OUTER", "FULL", "CROSS", "NATURAL", "ON", "GROUP", "ORDER", "HAVING", "UNION",
			"LIMIT", "FOR", "CONNECT", "START", "SET", "VALUES", "(", ")", ",", ";"));

	/**
	 * 从classpath读取指定名字的属性文件
	 */
	public static Properties getProperties(Class<?> clz, String name) throws IOException {
		// ClassLoader resource paths are relative to the root, so a leading "/" is dropped.
		String path = name.startsWith("/") ? name.substring(1) : name;
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// Tries the thread context loader first, then the loader of clz.
		InputStream in = loader == null ? null : loader.getResourceAsStream(path);
		if (in == null) {
			in = clz.getClassLoader().getResourceAsStream(path);
		}
		if (in == null) {
			throw new FileNotFoundException(name + " is not found in classpath");
		}
		Properties props = new Properties();
		try {
			props.load(in);
		} finally {
			in.close();
		}
		return props;
	}

	/**
	 * 用统一配置中心中本模块的当前配置覆盖props
	 */
	public static void overrideFromUniConfig(Properties props) {
		// Config-center values replace same-named entries in props.
		props.putAll(ObservablePropertyHolder.getProperties(CACHE_CLIENT_MODULE));
	}

	/**
	 * 用统一配置中心发布的变更覆盖target
	 */
	public static void overrideFromUniConfig(Properties changed, Properties target) {
		target.putAll(changed);
	}

	/**
	 * 连接目录和子目录，两者之间只保留一个"/"
	 */
	public static String contractDir(String dir, String subDir) {
		// Example: ("/A/", "/B") gives "/A/B".
		String _dir = dir.endsWith("/") ? dir.substring(0, dir.length() - 1) : dir;
		String _subDir = subDir.startsWith("/") ? subDir.substring(1) : subDir;
		return _dir + "/" + _subDir;
	}

	/**
	 * 顶层目录以"/"开始并以"/"结束
	 */
	public static String checkAndRebuildTopDir(String dir) {
		// Example: "A" gives "/A/".
		String _dir = dir.startsWith("/") ? dir : "/" + dir;
		return _dir.endsWith("/") ? _dir : _dir + "/";
	}

	/**
	 * 子目录不以"/"开始，以"/"结束
	 */
	public static String checkAndRebuildSubDir(String subDir) {
		// Example: "/B" gives "B/".
		String _subDir = subDir.startsWith("/") ? subDir.substring(1) : subDir;
		return _subDir.endsWith("/") ? _subDir : _subDir + "/";
	}

	/**
	 * 基本类型、其包装类和String
	 */
	public static boolean isBasicType(Class<?> clz) {
		return clz.isPrimitive() || BASIC_TYPES.contains(clz);
	}

	public static Gson getJsonConverter() {
		return gson;
	}

	/**
	 * 还原AbstractCache.buildCacheObject生成的JSON：obj为数组时返回clz类型元素的List
	 */
	public static Object getObjFromJson(String json) throws IOException, ClassNotFoundException {
		try {
			JsonElement root = JsonParser.parseString(json);
			// Anything that is not a JSON object with a "clz" field comes back as the original
			// string.
			if (!root.isJsonObject() || !root.getAsJsonObject().has("clz")) {
				return json;
			}
			JsonObject co = root.getAsJsonObject();
			String clz = co.get("clz").getAsString();
			JsonElement obj = co.get("obj");
			if (obj.isJsonArray()) {
				List<Object> list = new LinkedList<Object>();
				// A "null" element class yields an empty list.
				if (!"null".equals(clz)) {
					// Class.forName may throw ClassNotFoundException to the caller.
					Class<?> elementClass = Class.forName(clz);
					for (JsonElement element : obj.getAsJsonArray()) {
						list.add(gson.fromJson(element, elementClass));
					}
				}
				return list;
			}
			return gson.fromJson(obj, Class.forName(clz));
		} catch (JsonParseException e) {
			throw new IOException("Can't read object from json: " + json, e);
		}
	}

	/**
	 * 把缓存中存储的字符串还原为clazz类型的对象，基本类型由其文本得到
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getObjFromStr(String value, Class<T> clazz) throws IOException {
		// Null stays null, and String targets get the stored text as is.
		if (value == null || clazz == String.class) {
			return (T) value;
		}
		try {
			if (isBasicType(clazz)) {
				// Gson parses basic types from text, e.g. "12" to Integer 12.
				return (T) gson.fromJson(value, clazz);
			}
			Object obj = isPossibleJSON(value) ? getObjFromJson(value) : value;
			if (clazz.isInstance(obj)) {
				return clazz.cast(obj);
			}
			// Otherwise the object is converted by a JSON round trip; a non-JSON value goes in as
			// a JSON string, and a type mismatch ends as IOException.
			return gson.fromJson(gson.toJson(obj), clazz);
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		} catch (JsonParseException e) {
			throw new IOException("Can't read " + clazz.getName() + " from: " + value, e);
		}
	}

	public static boolean isPossibleJSON(String value) {
		String s = value.trim();
		// Only the outer brackets are checked; the text may still fail to parse.
		return (s.startsWith("{") && s.endsWith("}")) || (s.startsWith("[") && s.endsWith("]"));
	}

	/**
	 * 取子列表，limit小于0时取到末尾
	 */
	public static <T> List<T> getSubList(List<T> list, int offset, int limit) {
		// An offset at or past the end gives an empty list; a negative offset counts as 0.
		if (list == null || offset >= list.size()) {
			return Collections.emptyList();
		}
		int from = Math.max(offset, 0);
		int to = limit < 0 ? list.size() : Math.min(list.size(), from + limit);
		// Example: size 10, offset 8, limit 5 give items 8 and 9. The result is a view backed by
		// list.
		return list.subList(from, to);
	}

	/**
	 * 取出select语句中FROM和JOIN之后的所有表名
	 */
	public static List<String> extractTableNameInSelect(String sql) {
		// Insertion order kept, duplicates dropped.
		Set<String> tables = new LinkedHashSet<String>();
		String[] tokens = tokenize(sql);
		for (int i = 0; i < tokens.length; i++) {
			// Example: "select * from a x, b as y join c on ..." gives A, B, C.
			if ("JOIN".equals(tokens[i])) {
				addTable(tables, tokens, i + 1);
			} else if ("FROM".equals(tokens[i])) {
				int j = i + 1;
				while (j < tokens.length) {
					if ("(".equals(tokens[j])) {
						// 子查询中的表由其自身的FROM取出
						j = closingBracket(tokens, j) + 1;
					} else if (!addTable(tables, tokens, j++)) {
						break;
					}
					// 跳过别名
					if (j < tokens.length && "AS".equals(tokens[j])) {
						j++;
					}
					// One alias token is skipped unless it is a keyword.
					if (j < tokens.length && !SQL_WORDS.contains(tokens[j])) {
						j++;
					}
					// The FROM list ends at the first token after a table and its alias that is
					// not a comma.
					if (j >= tokens.length || !",".equals(tokens[j])) {
						break;
					}
					j++;
				}
			}
		}
		return new LinkedList<String>(tables);
	}

	public static String extractTableNameInUpdate(String sql) {
		return tableAfter(tokenize(sql), "UPDATE");
	}

	public static String extractTableNameInInsert(String sql) {
		return tableAfter(tokenize(sql), "INTO");
	}

	public static String extractTableNameInDelete(String sql) {
		String[] tokens = tokenize(sql);
		String table = tableAfter(tokens, "DELETE");
		// Covers both "DELETE FROM T" and "DELETE T".
		return "FROM".equals(table) ? tableAfter(tokens, "FROM") : table;
	}

	public static boolean isTableInSQL(String table, String selectSql) {
		// Names are compared in upper case, as tokenize upper-cases the SQL.
		return table != null && extractTableNameInSelect(selectSql).contains(table.toUpperCase());
	}

	private static String[] tokenize(String sql) {
		if (sql == null) {
			return new String[0];
		}
		// Brackets, commas and semicolons become separate tokens; e.g. "from t(x)" gives FROM T (
		// X ).
		return sql.toUpperCase().replaceAll("([(),;])", " $1 ").trim().split("\\s+");
	}

	private static String tableAfter(String[] tokens, String word) {
		// Only the first occurrence counts; a word in last position has no table after it.
		for (int i = 0; i < tokens.length - 1; i++) {
			if (word.equals(tokens[i])) {
				return tokens[i + 1].replaceAll("[`\"]", "");
			}
		}
		return null;
	}

	private static int closingBracket(String[] tokens, int open) {
		int depth = 0;
		for (int i = open; i < tokens.length; i++) {
			if ("(".equals(tokens[i])) {
				depth++;
			} else if (")".equals(tokens[i]) && --depth == 0) {
				return i;
			}
		}
		// Unbalanced brackets return the token count, which ends the scan.
		return tokens.length;
	}

	private static boolean addTable(Set<String> tables, String[] tokens, int index) {
		// False at the end or at a keyword, which stops the FROM list.
		if (index >= tokens.length || SQL_WORDS.contains(tokens[index])) {
			return false;
		}
		// Quotes and backticks are removed; a schema prefix stays.
		tables.add(tokens[index].replaceAll("[`\"]", ""));
		return true;
	}
}
