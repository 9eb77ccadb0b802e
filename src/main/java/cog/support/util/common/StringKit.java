/*
 * Null-safe emptiness checks, where both null and a zero-length string count as empty.
 */
package cog.support.util.common;

/**
 * 字符串工具
 */
public class StringKit {

	// null或空串
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

}
