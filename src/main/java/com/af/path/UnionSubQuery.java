package com.af.path;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.hibernate.type.Type;

/**
 * 子类联合查询: a query over an interface or class of com.af.entity is the union of its subclass
 * tables; each child is one branch, and every branch selects the same columns in the same order.
 */
public class UnionSubQuery extends SubQuery {
	public UnionSubQuery(Delegate delegate) {
		super(delegate);
	}

	@Override
	protected UnionSubQuery Clone() {
		UnionSubQuery result = new UnionSubQuery(delegate);
		result.copyFrom(this);
		return result;
	}

	/**
	 * The select list of one branch: the columns of the other branches are selected as null.
	 */
	public String toSelect(SubQuery branch) {
		StringBuilder result = new StringBuilder();
		for (SubQuery sub : this.children) {
			// Other branches' own columns come out as null, so every branch has the same columns
			// in the same order, as union all needs.
			StringHelper.join(result, sub.toSelfSelect(sub == branch ? null : "null"));
		}
		for (Type type : ClassHelper.getTypes()) {
			for (SubQuery sub : this.children) {
				String str = sub.toTypeSelect(type, sub == branch);
				if (sub != branch && !str.equals("")) {
					// "s0,s1" becomes "null s0,null s1": each column of another branch is null
					// under the same alias.
					str = "null " + str.replace(",", ",null ");
				}
				StringHelper.join(result, str);
			}
		}

		String id = branch.getKey();
		// Aliased <entity><ID>_<key>, the same in every branch.
		StringHelper.join(result, id + " " + entity + ID + "_" + id);
		if (this.parent != null) {
			String foreignkey = this.getForeignKey();
			// The foreign key is selected only when there is a parent to join to.
			StringHelper.join(result, foreignkey + " c_" + entity + ID + "_" + foreignkey);
		}
		// One column a branch, holding its id only in the rows of that branch.
		for (SubQuery sub : this.children) {
			StringHelper.join(result, (sub == branch ? id : "null") + " " + getBranchName(sub));
		}
		return result.toString();
	}

	private String getBranchName(SubQuery branch) {
		return entity + ID + "_" + branch.tableName;
	}

	@Override
	protected String toSubSelfSelect(String put, SubQuery parent) {
		StringBuilder result = new StringBuilder(super.toSubSelfSelect(put, parent));
		for (SubQuery sub : this.children) {
			// Outer queries carry the branch columns too, so split can tell which branch a row
			// came from.
			StringHelper.join(result, (put == null ? "" : put + " ") + getBranchName(sub));
		}
		return result.toString();
	}

	@Override
	protected String getSql() {
		List<String> sqls = new ArrayList<>();
		for (SubQuery sub : this.children) {
			sqls.add(sub.getSql());
		}
		// union all keeps every row and concatenates the branches in child order.
		return String.join(" union all ", sqls);
	}

	/**
	 * The union's own table is an interface without metadata; the branches' key is used.
	 */
	@Override
	public String getKey() {
		// Needs at least one branch.
		return this.children.get(0).getKey();
	}

	/**
	 * A union is never split apart: one detached copy holds all the branches.
	 */
	@Override
	public List<SubQuery> split() {
		SubQuery union = this.Clone();
		for (SubQuery sub : this.children) {
			union.Add(sub);
		}
		return Arrays.asList(union);
	}

	/**
	 * A row goes to the branch it came from; a row of no branch (a parent without such rows) goes
	 * to the first, which leaves the parent an empty list.
	 */
	@Override
	protected void split(Map<String, Object> map, List<Map<String, Object>> result, SubQuery parent) {
		// Only the row's own branch column holds a value, so at most one branch matches; rows with
		// none fall back to the first.
		SubQuery branch = this.children.get(0);
		for (SubQuery sub : this.children) {
			if (map.get(getBranchName(sub)) != null) {
				branch = sub;
			}
		}
		branch.split(map, result, parent);
	}
}
