package com.af.path;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.type.Type;

/**
 * 按类型收集的属性: the property names of one type, and where their columns lie among all the
 * columns of that type (set by SubQuery.computeFieldCol).
 */
public class TypeGarther {
	public Type type;
	public List<String> fields = new ArrayList<>();
	public int start = 0;// 本查询第一列的位置
	public int len = 0;// 本查询及其子查询的列数

	public TypeGarther(Type type) {
		this.type = type;
	}

	/**
	 * fields is copied, so the copy and this object can grow apart.
	 */
	public TypeGarther Cone() {
		TypeGarther result = new TypeGarther(type);
		result.fields = new ArrayList<>(fields);
		result.start = start;
		result.len = len;
		return result;
	}
}
