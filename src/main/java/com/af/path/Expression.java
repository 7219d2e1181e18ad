package com.af.path;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 路径表达式: one node of the path a caller builds, e.g. Customer[age > :min]{name, orders{amount}}.
 * invoke builds the SubQuery tree; invoke2 gives the SQL text of the node inside one query.
 */
public class Expression {
	public Delegate delegate;// 委托
	public ExpressionType type;// 类型
	public Object value;// 名称、运算符、函数名或是否递归
	public List<Expression> children;// 子表达式, 可以为null

	public Expression(ExpressionType type, Object value, Expression... children) {
		this.type = type;
		this.value = value;
		// Copied into a modifiable list so Model.select can append items later; a null child, such
		// as a Function without a path, stays in place as a null entry.
		this.children = new ArrayList<>(Arrays.asList(children));
	}

	/**
	 * Builds this node into the tree under q and returns the SubQuery the next step applies to.
	 */
	public Object invoke(SubQuery q) {
		SubQuery sub;
		switch (type) {
		case Identy:
			// An association becomes a sub query; a plain property stays on q.
			if (q.getAssociationName((String) value) != null)
				return q.createSubQuery((String) value, this);
			return q;
		case Property:
			sub = (SubQuery) child(0).invoke(q);
			Object result = child(1).invoke(sub);
			// The child returns sub itself only when it is a plain property, which then becomes a
			// field of sub. An association returns its own sub query instead.
			if (result == sub)
				sub.addField((String) child(1).value, child(1), ExpressionType.Identy);
			return result;
		case Select:
			sub = (SubQuery) child(0).invoke(q);
			for (Expression item : items()) {
				// Once the target is a union, the items go to each subclass branch.
				if (!sub.isUnionSubQuery) {
					item.select(sub);
					continue;
				}
				for (SubQuery branch : sub.children) {
					if (branch.isSubClass)
						item.select(branch);
				}
			}
			return sub;
		case Alias:
		case All:
			select(q);
			return q;
		case Condition:
			sub = (SubQuery) child(0).invoke(q);
			// Paths inside the condition are built under this condition sub, not under sub itself.
			SubQuery condition = sub.createConditionSub();
			condition.exp = child(1);
			child(1).invoke(condition);
			condition.conditions.add(child(1));
			return sub;
		case Operator:
			child(0).invoke(q);
			child(1).invoke(q);
			return q;
		case Function:
			sub = child(0) == null ? q : (SubQuery) child(0).invoke(q);
			SumSubQuery sum = sub.getAggragateQuery();
			String key = (String) value;
			// Keys stay unique within the aggregate query: the first sum is "sum", the second
			// "sum1", the third "sum2".
			for (int i = 1; sum.fields.containsKey(key); i++)
				key = value + "" + i;
			sum.addField(key, this, null);
			// Returns q, so a Function item never counts as a nested output of select. An Alias
			// around it names its field.
			return q;
		case Order:
			sub = (SubQuery) child(0).invoke(q);
			sub.orders.addAll(items());
			return sub;
		case Group:
			sub = (SubQuery) child(0).invoke(q);
			sub.getAggragateQuery().groups.addAll(items());
			return sub;
		case Limit:
			sub = (SubQuery) child(0).invoke(q);
			// value names the subclass to keep, e.g. "Meter" of Device in the tests.
			sub.toUnionSubQuery();
			sub.createLimitSubQuery(sub.entity, (String) value);
			return sub;
		default:
			return q;
		}
	}

	/**
	 * Applies this Select item to sub: all fields, an alias, a sub query made output, or a plain
	 * property.
	 */
	private void select(SubQuery sub) {
		if (type == ExpressionType.All) {
			sub.addAllFields((Boolean) value);
		} else if (type == ExpressionType.Alias) {
			child(0).invoke(sub);
			sub.addField((String) value, child(0), ExpressionType.Alias);
		} else {
			// An association returns its own sub query, which becomes an unnamed output of sub. A
			// bare Identy becomes a field.
			Object result = invoke(sub);
			if (result != sub)
				sub.addField(null, result, null);
			else if (type == ExpressionType.Identy)
				sub.addField((String) value, this, ExpressionType.Identy);
		}
	}

	/**
	 * The SQL text of this node inside q's query.
	 */
	public Object invoke2(SubQuery q) {
		switch (type) {
		case Identy:
			return value;
		case Property:
			// The column comes through the sub joined directly under q.
			Expression path = child(0);
			SubQuery leaf = q.getSubQuery(path.type == ExpressionType.Property ? path.child(1) : path);
			SubQuery joined = leaf;
			// leaf must lie below q. The column is read through the alias of the sub joined
			// directly under q.
			while (joined.parent != q)
				joined = joined.parent;
			return joined.entity + joined.ID + "." + leaf.getFieldName((String) child(1).value);
		case Operator:
			return "(" + child(0).invoke2(q) + " " + value + " " + child(1).invoke2(q) + ")";
		case Param:
			return ":" + value;
		case Function:
			// Inside its own aggregate query this is the call itself, with no argument giving
			// count(*). From the parent it reads the g_ column of that query.
			if (q instanceof SumSubQuery && q.fields.containsValue(this))
				return value + "(" + (child(1) == null ? "*" : child(1).invoke2(q)) + ")";
			for (SubQuery sub : q.children) {
				if (sub instanceof SumSubQuery && sub.fields.containsValue(this))
					return "g_" + sub.entity + sub.ID + "." + sub.getFieldName(this);
			}
			return null;
		default:
			return null;
		}
	}

	private Expression child(int index) {
		return children.get(index);
	}

	private List<Expression> items() {
		// The first child is the target; the rest are the items.
		return children.subList(1, children.size());
	}

	private String itemText() {
		StringBuilder result = new StringBuilder();
		for (Expression item : items())
			StringHelper.join(result, String.valueOf(item));
		return result.toString();
	}

	@Override
	public String toString() {
		switch (type) {
		case Identy:
			return (String) value;
		case Property:
			return child(0) + "." + child(1);
		case Select:
			return child(0) + "{" + itemText() + "}";
		case Alias:
			return value + ": " + child(0);
		case All:
			// "**" also follows associations, "*" gives own columns only.
			return (Boolean) value ? "**" : "*";
		case Condition:
			return child(0) + "[" + child(1) + "]";
		case Operator:
			return "(" + child(0) + " " + value + " " + child(1) + ")";
		case Param:
			return ":" + value;
		case Function:
			return (child(0) == null ? "" : child(0) + ".") + value + "(" + (child(1) == null ? "" : child(1)) + ")";
		case Order:
			return child(0) + ".order(" + itemText() + ")";
		case Group:
			return child(0) + ".group(" + itemText() + ")";
		default:
			// Limit prints as target<subclass>.
			return child(0) + "<" + value + ">";
		}
	}
}
