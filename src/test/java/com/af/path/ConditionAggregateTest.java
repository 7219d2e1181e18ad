/*
 * Tests Condition nodes, properties reached through a to-one, and the sum and count functions per
 * parent, per sibling rows, at the root and under a group. The helpers build comparisons against
 * named params and a sum of amount.
 */
package com.af.path;

import static com.af.path.ExpressionType.Alias;
import static com.af.path.ExpressionType.Condition;
import static com.af.path.ExpressionType.Function;
import static com.af.path.ExpressionType.Group;
import static com.af.path.ExpressionType.Operator;
import static com.af.path.ExpressionType.Param;
import static com.af.path.ExpressionType.Property;
import static com.af.path.Model.exp;
import static com.af.path.Model.id;
import static com.af.path.Model.query;
import static com.af.path.Model.select;
import static com.af.path.Model.text;
import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;

public class ConditionAggregateTest {
	/**
	 * Builds (left operator :param); the param's value comes from the map passed to Model.query.
	 */
	private static Expression compare(String operator, Expression left, String param) {
		return exp(Operator, operator, left, exp(Param, param));
	}

	private static Expression sum(Expression path) {
		// A null path means the amounts of the query the function sits in, since Expression.invoke
		// uses q when child 0 is null.
		return exp(Function, "sum", path, id("amount"));
	}

	/**
	 * Both names go in even when a test uses only min; SqlHelper binds only the names the SQL
	 * holds.
	 */
	private static Map<String, Object> params(Object min, Object name) {
		Map<String, Object> result = new HashMap<>();
		result.put("min", min);
		result.put("name", name);
		return result;
	}

	@Test
	public void conditionsOnOwnPropertiesThroughPathsAndInsideLists() throws Exception {
		Expression own = exp(Operator, "and", compare(">", id("age"), "min"), compare("<>", id("name"), "name"));
		// age > 35 keeps Bob (40) and Al (50); name <> Al then leaves only Bob.
		assertEquals("[{id=2, name=Bob}]",
				text(query(select(exp(Condition, null, id("Customer"), own), id("name")), params(35, "Al"))));

		Expression path = compare(">", exp(Property, null, id("orders"), id("amount")), "min");
		// A condition through the orders path keeps a customer with any order above 8, so only
		// Ann, with 10.00 and 25.00, is kept.
		assertEquals("[{id=1, name=Ann}]",
				text(query(select(exp(Condition, null, id("Customer"), path), id("name")), params(8, null))));

		Expression list = select(exp(Condition, null, id("orders"), compare(">", id("amount"), "min")), id("amount"));
		// Here the condition filters the list, not the parents: all three customers stay, and only
		// Ann's 25.00 order passes min 15.
		assertEquals("[{id=1, name=Ann, orders=[{amount=25.00, id=2}]},{id=2, name=Bob, orders=[]},{id=3, name=Al, orders=[]}]",
				text(query(select("Customer", id("name"), list), params(15, null))));
	}

	@Test
	public void propertyThroughToOne() throws Exception {
		// customer.name is read through the many-to-one; order 4, with no customer, gets null.
		Expression name = exp(Alias, "customerName", exp(Property, null, id("customer"), id("name")));
		assertEquals("[{amount=10.00, customerName=Ann, id=1},{amount=25.00, customerName=Ann, id=2},"
				+ "{amount=7.00, customerName=Bob, id=3},{amount=5.00, customerName=null, id=4}]",
				text(query(select("Orders", id("amount"), name))));
	}

	@Test
	public void aggregatePerParent() throws Exception {
		// Ann's total is 10+25=35; Al has no orders and gets null, not zero.
		assertEquals("[{id=1, name=Ann, total=35.00},{id=2, name=Bob, total=7.00},{id=3, name=Al, total=null}]",
				text(query(select("Customer", id("name"), exp(Alias, "total", sum(id("orders")))))));

		Expression orders = exp(Condition, null, id("orders"), compare(">", id("amount"), "min"));
		// Only orders above 15 are summed, so Ann drops to 25.00, and Bob's only order, 7.00,
		// leaves null.
		assertEquals("[{id=1, name=Ann, total=25.00},{id=2, name=Bob, total=null},{id=3, name=Al, total=null}]",
				text(query(select("Customer", id("name"), exp(Alias, "total", sum(orders))), params(15, null))));
	}

	@Test
	public void aggregatePerSiblingRows() throws Exception {
		// sum(null) inside orders totals the sibling rows of one customer, so both of Ann's orders
		// show 35.00.
		Expression orders = select("orders", id("amount"), exp(Alias, "total", sum(null)),
				exp(Alias, "who", exp(Property, null, id("customer"), id("name"))));
		assertEquals("[{id=1, orders=[{amount=10.00, id=1, total=35.00, who=Ann},{amount=25.00, id=2, total=35.00, who=Ann}]},"
				+ "{id=2, orders=[{amount=7.00, id=3, total=7.00, who=Bob}]},{id=3, orders=[]}]",
				text(query(select("Customer", orders))));
	}

	@Test
	public void aggregateAtTheRootAndGrouped() throws Exception {
		// At the root one row comes back: 10+25+7+5=47.
		assertEquals("[{sum=47.00}]", text(query(sum(id("Orders")))));
		// count with a null argument, which invoke2 writes as count(*).
		assertEquals("[{count=4}]", text(query(exp(Function, "count", id("Orders"), null))));

		// Group node: the rows of Orders are grouped by customer_id, each group with its own sum.
		Expression grouped = select(exp(Group, null, id("Orders"), id("customer_id")), id("customer_id"),
				exp(Alias, "total", sum(null)));
		// A TreeSet of texts makes the check independent of the order groups come back in; its
		// toString separates them with a comma and a space.
		TreeSet<String> rows = new TreeSet<>();
		for (Object row : (List<?>) query(grouped))
			rows.add(text(row));
		// The null customer_id forms its own group, holding order 4's 5.00.
		assertEquals("[{customer_id=1, total=35.00}, {customer_id=2, total=7.00}, {customer_id=null, total=5.00}]",
				rows.toString());
	}
}
