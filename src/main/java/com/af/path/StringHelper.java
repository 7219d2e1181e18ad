package com.af.path;

public class StringHelper {
	/**
	 * Appends str to builder, with a comma before it when the builder already holds text; a null
	 * or empty str adds nothing.
	 */
	public static void join(StringBuilder builder, String str) {
		if (str == null || str.isEmpty())
			return;
		// A comma goes only between items: "a" then "b" gives "a,b".
		if (builder.length() != 0)
			builder.append(",");
		builder.append(str);
	}
}
