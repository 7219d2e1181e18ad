/*
 * Tests plain and computed fields, and that a Delegate's sqlRunner replaces SqlHelper.
 */
package com.af.path;

import static com.af.path.ExpressionType.Alias;
import static com.af.path.ExpressionType.Operator;
import static com.af.path.ExpressionType.Param;
import static com.af.path.Model.exp;
import static com.af.path.Model.id;
import static com.af.path.Model.select;
import static com.af.path.Model.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.junit.Test;

public class FieldsTest {
	private Expression customerNext() {
		// next is an Alias of (age + :years), so its column alias ends in next.
		return select("Customer", id("name"), id("age"),
				exp(Alias, "next", exp(Operator, "+", id("age"), exp(Param, "years"))));
	}

	@Test
	public void selectsPropertiesComputedValuesAndId() throws Exception {
		// years=1 adds one to each age, so 30 gives 31.
		Object result = Model.query(customerNext(), Collections.<String, Object>singletonMap("years", 1));
		assertEquals("[{age=30, id=1, name=Ann, next=31},{age=40, id=2, name=Bob, next=41},"
				+ "{age=50, id=3, name=Al, next=51}]", text(result));
	}

	@Test
	public void callersRunnerIsUsed() throws Exception {
		List<String> sqls = new ArrayList<>();
		Map<String, Object> row = new HashMap<>();
		// The keys are the column aliases the generated SQL uses; with this row the result reads
		// id 9, name Zed, age 20, next 21.
		row.put("Customer1_id", 9);
		row.put("s0", "Zed");
		row.put("i0", 20);
		row.put("Customer1_next", 21);
		Delegate delegate = new Delegate(customerNext());
		// The lambda records each SQL text with its params and returns the one fake row in place
		// of a database call.
		delegate.sqlRunner = (session, sql, params) -> {
			sqls.add(sql + " " + params);
			return Collections.singletonList(row);
		};
		try (Session session = Model.factory().openSession()) {
			delegate.session = session;
			Object result = delegate.invoke(Collections.<String, Object>singletonMap("years", 1), Model.factory());
			assertEquals("[{age=20, id=9, name=Zed, next=21}]", text(result));
		}
		// Exactly one statement runs; its text holds the computed column and ends with the params
		// map.
		assertEquals(1, sqls.size());
		assertTrue(sqls.get(0), sqls.get(0).contains("(age + :years) Customer1_next") && sqls.get(0).endsWith("{years=1}"));
	}
}
