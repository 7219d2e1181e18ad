/*
 * Runs an Expression tree against Hibernate: invoke attaches itself to every node, wraps a
 * RootSubQuery around itself, lets the expression build into that root, then runs the root with a
 * session. It also holds the caller's parameters, a stack of subqueries and a list of recorded
 * subqueries kept unique by ID.
 */
package com.af.path;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class Delegate {
	static Logger log = Logger.getLogger(Delegate.class);
	public int IDS = 1;

	public ISqlRunner sqlRunner = null;
	public Session session = null;

	public Stack<SubQuery> queries = new Stack<SubQuery>();

	public Map<String, Object> objectNames = new HashMap<String, Object>();

	private List<SubQuery> executed = new ArrayList<SubQuery>();
	private Expression exp;

	public Delegate(Expression exp) {
		this.exp = exp;
	}

	public Object invoke(SessionFactory factory) {
		// Without parameters a fresh empty map is used.
		return invoke(new HashMap(), factory);
	}

	public Object invoke(Map<String, Object> params, SessionFactory factory) {
		// The caller's map itself becomes objectNames, replacing the default empty map.
		this.objectNames = params;

		putDelegate(this.exp);
		RootSubQuery root = new RootSubQuery(this);

		// A session set beforehand is kept; otherwise the factory's current session is used, which
		// needs an active context. Building the tree already reads it.
		if (this.session == null)
			this.session = factory.getCurrentSession();

		this.exp.invoke(root);
		log.debug(root);

		return root.run(session);
	}

	/**
	 * Recursive, depth first; null children are skipped.
	 */
	private void putDelegate(Expression parent) {
		parent.delegate = this;
		for (Expression child : parent.children) {
			if (child == null)
				continue;
			putDelegate(child);
		}
	}

	public Expression GetExpression() {
		return this.exp;
	}

	/**
	 * Matches by ID rather than by reference.
	 */
	public boolean contains(SubQuery query) {
		for (SubQuery sub : executed) {
			if (sub.ID == query.ID)
				return true;
		}
		return false;
	}

	/**
	 * Records the query and then all its descendants, skipping any ID already recorded; children
	 * are still visited when their parent was already present.
	 */
	public void putQuery(SubQuery query) {
		if (!contains(query))
			executed.add(query);
		for (SubQuery q : query.children)
			putQuery(q);
	}
}
