/*
 * Tests the All item (* and **) and queries over the Device interface, which run as a union of the
 * Meter and Valve tables. Results are compared as text from Model.text, so map keys appear sorted
 * and rows appear in the order they came back.
 */
package com.af.path;

import static com.af.path.ExpressionType.All;
import static com.af.path.ExpressionType.Limit;
import static com.af.path.Model.exp;
import static com.af.path.Model.id;
import static com.af.path.Model.query;
import static com.af.path.Model.select;
import static com.af.path.Model.text;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AllFieldsUnionTest {
	private static final String ANN = "addresses=[{city=Oslo, id=1},{city=Rome, id=2}], age=30, "
			+ "devices=[{id=1, serial=M-1, type=Meter},{diameter=15, id=3, type=Valve}], id=1, name=Ann";
	private static final String BOB = "addresses=[{city=Kyiv, id=3}], age=40, devices=[{id=2, serial=M-2, type=Meter}], id=2, name=Bob";

	/**
	 * The recure flag becomes the All node's value; true makes toString print ** and, as the
	 * expected rows show, also follows associations.
	 */
	private static Expression all(boolean recure) {
		return exp(All, recure);
	}

	@Test
	public void allFieldsAndAssociations() throws Exception {
		// With all(false) only the Orders columns come back, and the order whose customer_id is
		// null still appears.
		assertEquals("[{amount=10.00, customer_id=1, id=1},{amount=25.00, customer_id=1, id=2},"
				+ "{amount=7.00, customer_id=2, id=3},{amount=5.00, customer_id=null, id=4}]",
				text(query(select("Orders", all(false)))));
		// all(true) nests every association: an empty to-many list stays as [], and the to-one
		// profile is null when no row matches.
		assertEquals("[{" + ANN + ", orders=[{amount=10.00, customer_id=1, id=1, items=[{id=1, name=pen},{id=2, name=ink}]},"
				+ "{amount=25.00, customer_id=1, id=2, items=[]}], profile={bio=likes tea, id=1}},"
				+ "{" + BOB + ", orders=[{amount=7.00, customer_id=2, id=3, items=[{id=3, name=cap}]}], profile=null},"
				+ "{addresses=[], age=50, devices=[], id=3, name=Al, orders=[], profile=null}]",
				text(query(select("Customer", all(true)))));
	}

	@Test
	public void toOneOnThePathToALaterQuery() throws Exception {
		// Going up the many-to-one customer still expands Customer's own lists and profile, and
		// order 4, which has no customer, gives customer=null.
		String ann = "customer={" + ANN + ", profile={bio=likes tea, id=1}}, customer_id=1";
		assertEquals("[{amount=10.00, " + ann + ", id=1, items=[{id=1, name=pen},{id=2, name=ink}]},"
				+ "{amount=25.00, " + ann + ", id=2, items=[]},"
				+ "{amount=7.00, customer={" + BOB + ", profile=null}, customer_id=2, id=3, items=[{id=3, name=cap}]},"
				+ "{amount=5.00, customer=null, customer_id=null, id=4, items=[]}]",
				text(query(select("Orders", all(true)))));
	}

	@Test
	public void javaFieldAssociationsByName() throws Exception {
		// profile and customer come from annotated public fields of com.af.entity classes.
		assertEquals("[{id=1, name=Ann, profile={bio=likes tea, id=1}},{id=2, name=Bob, profile=null},{id=3, name=Al, profile=null}]",
				text(query(select("Customer", id("name"), select("profile", id("bio"))))));
		assertEquals("[{customer={id=1, name=Ann}, id=1, serial=M-1},{customer={id=2, name=Bob}, id=2, serial=M-2}]",
				text(query(select("Meter", id("serial"), select("customer", id("name"))))));
	}

	@Test
	public void interfaceIsTheUnionOfItsSubclasses() throws Exception {
		// Rows of both branches come back, each with a type entry naming its subclass and only
		// that subclass's columns: serial for Meter, diameter for Valve.
		assertEquals("[{id=1, serial=M-1, type=Meter},{id=2, serial=M-2, type=Meter},{diameter=15, id=3, type=Valve}]",
				text(query(select("Device", all(false)))));
		assertEquals("[{devices=[{id=1, serial=M-1, type=Meter},{diameter=15, id=3, type=Valve}], id=1, name=Ann},"
				+ "{devices=[{id=2, serial=M-2, type=Meter}], id=2, name=Bob},{devices=[], id=3, name=Al}]",
				text(query(select("Customer", id("name"), select("devices", all(false))))));
	}

	@Test
	public void limitKeepsOneSubclass() throws Exception {
		// Limit with Meter keeps only the Meter branch of devices, so Ann's Valve with id 3 is
		// dropped and the rows carry no type entry.
		assertEquals("[{devices=[{id=1, serial=M-1, type=Meter}], id=1},{devices=[{id=2, serial=M-2, type=Meter}], id=2},{devices=[], id=3}]",
				text(query(select("Customer", select(exp(Limit, "Meter", id("devices")), id("serial"))))));
		// Limit also works at the root: Device limited to Valve returns the single Valve row.
		assertEquals("[{diameter=15, id=3, type=Valve}]", text(query(select(exp(Limit, "Valve", id("Device")), all(false)))));
	}
}
