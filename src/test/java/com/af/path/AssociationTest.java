/*
 * Tests nested selects over associations: to-many lists, to-one objects, two lists on one parent,
 * and ordering both at the top and inside a list.
 */
package com.af.path;

import static com.af.path.ExpressionType.Order;
import static com.af.path.Model.exp;
import static com.af.path.Model.id;
import static com.af.path.Model.query;
import static com.af.path.Model.select;
import static com.af.path.Model.text;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AssociationTest {
	@Test
	public void associationsAsOutput() throws Exception {
		// Each level gets its id even though only name or amount is selected; order 2 has no
		// items, so it gets [], and Al gets orders=[].
		assertEquals("[{id=1, name=Ann, orders=[{amount=10.00, id=1, items=[{id=1, name=pen},{id=2, name=ink}]},"
				+ "{amount=25.00, id=2, items=[]}]},{id=2, name=Bob, orders=[{amount=7.00, id=3, items=[{id=3, name=cap}]}]},"
				+ "{id=3, name=Al, orders=[]}]",
				text(query(select("Customer", id("name"), select("orders", id("amount"), select("items", id("name")))))));
		// A to-one item becomes a nested map; only profile 1 exists, so there is one row.
		assertEquals("[{bio=likes tea, customer={id=1, name=Ann}, id=1}]",
				text(query(select("Profile", id("bio"), select("customer", id("name"))))));
	}

	@Test
	public void manyToOneJoinsOnItsOwnColumnAndKeepsNestedLists() throws Exception {
		// Orders 1 and 2 share customer 1, and each copy carries the full addresses list; order 4
		// has no customer.
		assertEquals("[{amount=10.00, customer={addresses=[{city=Oslo, id=1},{city=Rome, id=2}], id=1, name=Ann}, id=1},"
				+ "{amount=25.00, customer={addresses=[{city=Oslo, id=1},{city=Rome, id=2}], id=1, name=Ann}, id=2},"
				+ "{amount=7.00, customer={addresses=[{city=Kyiv, id=3}], id=2, name=Bob}, id=3},"
				+ "{amount=5.00, customer=null, id=4}]",
				text(query(select("Orders", id("amount"), select("customer", id("name"), select("addresses", id("city")))))));
	}

	@Test
	public void twoListsAreSplitAndCombined() throws Exception {
		// Two lists under Customer; each parent still gets both keys, and both are empty for Al.
		assertEquals("[{addresses=[{city=Oslo, id=1},{city=Rome, id=2}], id=1, name=Ann, orders=[{amount=10.00, id=1},{amount=25.00, id=2}]},"
				+ "{addresses=[{city=Kyiv, id=3}], id=2, name=Bob, orders=[{amount=7.00, id=3}]},"
				+ "{addresses=[], id=3, name=Al, orders=[]}]",
				text(query(select("Customer", id("name"), select("orders", id("amount")), select("addresses", id("city"))))));
	}

	@Test
	public void ordersAtTheTopAndInsideAList() throws Exception {
		// Order node: child 0 is the target and the rest are items. amount_desc sorts amounts from
		// high to low within each customer, as 25.00 before 10.00 shows.
		Expression orders = exp(Order, null, select("orders", id("amount")), id("amount_desc"));
		// The outer order by name puts Al first, then Ann, then Bob.
		assertEquals("[{id=3, name=Al, orders=[]},{id=1, name=Ann, orders=[{amount=25.00, id=2},{amount=10.00, id=1}]},"
				+ "{id=2, name=Bob, orders=[{amount=7.00, id=3}]}]",
				text(query(exp(Order, null, select("Customer", id("name"), orders), id("name")))));
	}
}
