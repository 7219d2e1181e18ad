package com.af.path;

import java.util.List;
import java.util.Map;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.transform.Transformers;

public class SqlHelper {
	/**
	 * Runs sql as a native query, binding each named parameter it holds from params; each row comes
	 * back as a map from column alias to value.
	 */
	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> queryToList(Session session, String sql, Map<String, Object> params) {
		SQLQuery query = session.createSQLQuery(sql);
		query.setResultTransformer(Transformers.ALIAS_TO_ENTITY_MAP);
		// Only names used in the SQL are bound; a name absent from params gets null.
		for (String name : query.getNamedParameters()) {
			query.setParameter(name, params.get(name));
		}
		return query.list();
	}
}
