package com.af.path;

import java.util.List;
import java.util.Map;

import org.hibernate.Session;

/**
 * Runs the generated SQL in place of SqlHelper; each row is a map from column alias to value.
 */
public interface ISqlRunner {
	/**
	 * Set on Delegate.sqlRunner; the tests use it to capture the SQL.
	 */
	List<Map<String, Object>> queryToList(Session session, String sql, Map<String, Object> params);
}
