package com.af.path;

import static com.af.path.Model.id;
import static com.af.path.Model.select;

/**
 * The README's example: Customer{name, orders{amount, items{name}}} over the sample model.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		Expression exp = select("Customer", id("name"), select("orders", id("amount"), select("items", id("name"))));
		// Prints Customer{name,orders{amount,items{name}}}.
		System.out.println(exp);
		System.out.println(Model.query(exp));
		Model.factory().close();
	}
}
