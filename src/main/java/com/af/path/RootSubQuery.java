package com.af.path;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

/**
 * 根查询: holds the top queries of the tree and runs them.
 */
public class RootSubQuery extends SubQuery {
	public RootSubQuery(Delegate delegate) {
		super(delegate);
	}

	/**
	 * Each top query is split into queries that can run alone; the rows of the later ones are
	 * combined into the objects of the first.
	 */
	public Object run(Session session) {
		// Unions and aggregate subs are set up before null selects are dropped and any SQL is
		// built.
		this.procUnionSubQuery();
		this.procArragateSub();
		for (SubQuery sub : this.children) {
			sub.removeNullSelect();
		}

		List<Map<String, Object>> result = new ArrayList<>();
		for (SubQuery sub : this.children) {
			List<Map<String, Object>> first = null;
			for (SubQuery part : sub.split()) {
				List<Map<String, Object>> rows = part.execute();
				delegate.putQuery(part);
				// The first part's rows are the result objects, and later rows merge into them.
				// split must yield at least one part.
				if (first == null) {
					first = rows;
				} else {
					part.combine(first, rows);
				}
			}
			result.addAll(first);
		}
		return result;
	}
}
