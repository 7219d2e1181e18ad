package com.af.path;

/**
 * 聚合子查询: its fields are aggregate functions, and its rows are grouped by the foreign key and
 * the groups (see SubQuery.getSql).
 */
public class SumSubQuery extends SubQuery {
	public SumSubQuery(Delegate delegate) {
		super(delegate);
		// Draws the next number from the shared counter, so aliases built from entity and ID stay
		// distinct.
		this.ID = delegate.IDS++;
	}

	@Override
	protected SumSubQuery Clone() {
		SumSubQuery result = new SumSubQuery(delegate);
		result.copyFrom(this);
		return result;
	}
}
