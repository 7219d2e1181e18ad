/*
 * The kinds of path node that Expression's invoke, invoke2 and toString switch on.
 */
package com.af.path;

public enum ExpressionType {
	Identy, Property, Select, Alias, All, Condition, Operator, Param, Function, Order, Group, Limit
}
