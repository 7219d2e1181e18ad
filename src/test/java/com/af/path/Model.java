/*
 * The factory is built once, lazily and under a lock: the script fills the in-memory database,
 * then Hibernate is configured over the same URL. query wraps each run in a transaction of the
 * thread-bound current session, text turns nested maps and lists into stable strings for
 * assertions, and exp, id and select build Expression trees.
 */
package com.af.path;

import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.h2.tools.RunScript;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * The sample model for the tests and the example: its tables and rows in an in-memory H2 database
 * (model.sql), the factory over its mapping (model.hbm.xml), and short ways to build a path.
 */
public class Model {
	/**
	 * Shared by every test in the JVM; it stays null until the first factory() call.
	 */
	private static SessionFactory factory;

	public static synchronized SessionFactory factory() throws Exception {
		if (factory == null) {
			// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the script's connection
			// closes, so Hibernate sees the same tables; DATABASE_TO_UPPER=FALSE keeps identifiers
			// in the case they are written.
			String url = "jdbc:h2:mem:path;DATABASE_TO_UPPER=FALSE;DB_CLOSE_DELAY=-1";
			try (Connection connection = DriverManager.getConnection(url);
					Reader script = new InputStreamReader(Model.class.getResourceAsStream("/model.sql"), "UTF-8")) {
				RunScript.execute(connection, script);
			}
			// The thread session context is what lets query use getCurrentSession bound to the
			// calling thread.
			factory = new Configuration().addResource("model.hbm.xml")
					.setProperty("hibernate.connection.driver_class", "org.h2.Driver")
					.setProperty("hibernate.connection.url", url)
					.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
					.setProperty("hibernate.current_session_context_class", "thread")
					.buildSessionFactory();
		}
		return factory;
	}

	/** Runs exp through Delegate in a transaction of the factory's current session. */
	public static Object query(Expression exp, Map<String, Object> params) throws Exception {
		Session session = factory().getCurrentSession();
		// The transaction begins before Delegate runs and is committed in finally, even when the
		// query throws.
		session.beginTransaction();
		try {
			return new Delegate(exp).invoke(params, factory());
		} finally {
			session.getTransaction().commit();
		}
	}

	public static Object query(Expression exp) throws Exception {
		// A fresh empty map, so a query with no params still has a map to read.
		return query(exp, new HashMap<String, Object>());
	}

	/** The result as text, each map's keys in order. */
	public static String text(Object result) {
		if (result instanceof Map) {
			// A TreeMap sorts the keys, so expected strings list them alphabetically; each value
			// is turned to text first, nesting included.
			Map<String, Object> sorted = new TreeMap<>();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) result).entrySet())
				sorted.put((String) entry.getKey(), text(entry.getValue()));
			return sorted.toString();
		}
		if (result instanceof List) {
			StringBuilder items = new StringBuilder();
			for (Object item : (List<?>) result)
				StringHelper.join(items, text(item));
			return "[" + items + "]";
		}
		// Anything else prints through String.valueOf, so null shows as null.
		return String.valueOf(result);
	}

	public static Expression exp(ExpressionType type, Object value, Expression... children) {
		return new Expression(type, value, children);
	}

	public static Expression id(String name) {
		return exp(ExpressionType.Identy, name);
	}

	public static Expression select(Expression target, Expression... items) {
		// The target is child 0 and the items follow, the layout that Expression.items() reads
		// with subList(1, size).
		Expression result = exp(ExpressionType.Select, null, target);
		for (Expression item : items)
			result.children.add(item);
		return result;
	}

	public static Expression select(String target, Expression... items) {
		return select(id(target), items);
	}
}
