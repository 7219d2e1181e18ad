/*
 * Builds a tree of nested SQL queries over Hibernate-mapped entities, renders it as one SELECT
 * whose child queries are left-joined derived tables, runs it, and folds the flat rows back into
 * nested maps. Each node holds an entity and table, selected fields, conditions, groups and
 * orders; children hang by association, an optional condition query wraps a node's FROM source,
 * and an aggregate child groups by the foreign key. Passes such as addAllFields,
 * procUnionSubQuery, removeNullSelect, procArragateSub and split reshape the tree before execute.
 * Column aliases combine entity name and ID, with IDs drawn from the delegate's shared IDS
 * counter. execute needs comuteFieldCol before getSql, and the row folding relies on the generated
 * order by keeping rows of one object adjacent.
 */
package com.af.path;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.type.AssociationType;
import org.hibernate.type.ManyToOneType;
import org.hibernate.type.OneToOneType;
import org.hibernate.type.SetType;
import org.hibernate.type.Type;

public class SubQuery{
	static Logger log=Logger.getLogger(RootSubQuery.class);
	public Delegate delegate;// 委托
	/**
	 * Numbered from delegate.IDS by the private constructor and deepClone; the public constructor
	 * leaves it 0, and copyFrom copies it so a Clone keeps the aliases of its source.
	 */
	public int ID;
	public  SubQuery parent;// 父查询
	public List<SubQuery> children = new ArrayList<>();// 子表
	/**
	 * Created once by getAggragateQuery and also added to children; procArragateSub and getSelfSql
	 * compare nodes against it.
	 */
	protected SumSubQuery arragateSub = null;// 聚合子查询
	/**
	 * Not part of children: it is rendered as the derived table in this node's FROM, and
	 * successive createConditionSub calls chain older ones beneath newer ones.
	 */
	protected SubQuery conditionSub = null;// 作为条件关联查询
	public String entity;// 关联实体名称
	public Type type;// 关联实体类型
	public String tableName;// 对应表名
	/**
	 * Cache for getForeignKey; null means it is computed on demand.
	 */
	protected String foriegnKey = null;// 关联字段
	/**
	 * Only a flag; procSelfUnionSubQuery later replaces a flagged node with a real UnionSubQuery.
	 */
	public boolean isUnionSubQuery = false;// 是否为union子查询
	protected boolean isSubClass = false; // 是否为子类查询
	protected boolean isSuperClass = false;//是否父类查询
	protected Map<String, Object> fields = new HashMap<>();// 属性
	/**
	 * Identity fields grouped by Hibernate type; their columns are named by type string plus a
	 * position that computeFieldCol assigns across the whole tree.
	 */
	protected Map<Type, TypeGarther> fieldTypes = new HashMap<>();// 按类型收集的属性名
	protected boolean isOutput = false;// 是否输出结果
	/**
	 * The expression that created this association; getSubQuery finds nodes by it.
	 */
	protected Expression exp = null;// 关联动作

	protected List<Expression> conditions = new ArrayList<>();// 条件
	public List<Expression> groups = new ArrayList<>();// 分组
	public List<Expression> orders = new ArrayList<>();// 排序

	
	/**
	 * Object being filled while rows are folded; it survives from row to row so consecutive rows
	 * with the same id merge into one object.
	 */
	public Map<String, Object> obj = null;// 输出的结果

	public SubQuery(Delegate delegate) {
		this.delegate = delegate;
	}

	private SubQuery(String entity, Delegate delegate) {
		this.entity = entity;
		this.delegate = delegate;
		this.ID = this.delegate.IDS++;
	}

	/**
	 * Gives the copy a fresh ID and its own TypeGarther per type via Cone, and deep-clones each
	 * child; fields, conditions, orders and groups stay shared with the source through copyFrom.
	 * Cloned children go into the list directly rather than through Add.
	 */
	protected SubQuery deepClone() {
		SubQuery result = Clone();
		result.ID = delegate.IDS++;
		Map<Type, TypeGarther> types = new HashMap<>();
		for (Type key : this.fieldTypes.keySet()) {
			TypeGarther garther = this.fieldTypes.get(key);
			types.put(key, garther.Cone());
		}
		result.fieldTypes = types;
		List<SubQuery> querys = new ArrayList<>();
		for (SubQuery sub : this.children) {
			SubQuery query = sub.deepClone();
			querys.add(query);
		}
		result.children = querys;
		return result;
	}

	/**
	 * Shallow copy through copyFrom: same ID and shared collections, but no parent and an empty
	 * child list; split uses it to build fresh trees over the same settings.
	 */
	protected SubQuery Clone() {
		SubQuery result = new SubQuery(delegate);
		result.copyFrom(this);
		return result;
	}

	/**
	 * Collections are shared by reference, not copied; parent, children and obj are not taken from
	 * other.
	 */
	protected void copyFrom(SubQuery other) {
		this.ID = other.ID;
		this.entity = other.entity;
		this.tableName = other.tableName;
		this.foriegnKey = other.foriegnKey;
		this.fields = other.fields;
		this.fieldTypes=other.fieldTypes;
		this.conditionSub = other.conditionSub;
		this.conditions = other.conditions;
		this.orders = other.orders;
		this.groups = other.groups;
		this.type = other.type;
		this.arragateSub = other.arragateSub;
		this.isOutput = other.isOutput;
		this.exp = other.exp;
		this.isSubClass = other.isSubClass;
		this.isSuperClass = other.isSuperClass;
		this.isUnionSubQuery = other.isUnionSubQuery;
	}

	/**
	 * Pushes this node's identity, keys, conditions, orders and exp onto an aggregate child that
	 * is about to replace it; the child's own groups and fields are left in place.
	 */
	protected void copyTo(SumSubQuery other) {
		other.entity = this.entity;
		other.tableName = this.tableName;
		other.foriegnKey = this.foriegnKey;
		other.conditionSub = this.conditionSub;
		other.conditions = this.conditions;
		other.orders = this.orders;
		other.type = this.type;
		other.isOutput = this.isOutput;
		other.exp = this.exp;
	}


	/**
	 * An overload taking SubQuery, not an override of Object.equals, so hash maps keyed by
	 * SubQuery still compare by identity; two nodes match here when entity and ID are the same, as
	 * a Clone and its source are.
	 */
	public boolean equals(SubQuery other) {
		if (other == null) {
			return false;
		}
		return this.entity.equals(other.entity) && this.ID == other.ID;
	}

	/**
	 * Sets the back link but does not remove query from a previous parent's children.
	 */
	public void Add(SubQuery query) {
		this.children.add(query);
		query.parent = this;
	}

	/**
	 * Only replaces an existing key; unknown keys are ignored.
	 */
	public void setField(String key, String value) {
		if (this.fields.containsKey(key)) {
			this.fields.put(key, value);
		}
	}

	/**
	 * Three cases: a SubQuery value only marks that child (and, for a union, each of its children)
	 * as output and the key is ignored; an Identy type files the key into the bucket for its
	 * Hibernate type; anything else goes into fields, a repeated key replacing the earlier value.
	 */
	public void addField(String key, Object value, ExpressionType type) {
		if (value instanceof SubQuery) {
			SubQuery sub = (SubQuery) value;
			sub.isOutput = true;
			if(sub.isUnionSubQuery || sub instanceof UnionSubQuery){
				for(SubQuery child : sub.children){
					child.isOutput = true;
				}
			}
			return;
		}
		// On a RootSubQuery getType returns null, so the bucket is keyed by null.
		if (type != null && type.equals(ExpressionType.Identy)) {
			Type t = this.getType(key);
			TypeGarther garther = this.getFieldByType(t);
			garther.fields.add(key);
			return;
		}
		this.fields.put(key, value);
	}
	
	/**
	 * Creates an empty bucket on first use, so later lookups for that type never return null.
	 */
	protected TypeGarther getFieldByType(Type t) {
		if (!this.fieldTypes.containsKey(t)) {
			TypeGarther garther = new TypeGarther(t);
			this.fieldTypes.put(t, garther);
		}
		
		return this.fieldTypes.get(t);
	}

	public Map<String, Object> getFields() {
		return this.fields;
	}

	/**
	 * Built once, inheriting entity, type, table and foreign key, and attached as a child; later
	 * calls return the same node.
	 */
	public SumSubQuery getAggragateQuery() {
		if (this.arragateSub == null) {
			this.arragateSub = new SumSubQuery(delegate);
			this.arragateSub.entity = this.entity;
			this.arragateSub.type = this.type;
			this.arragateSub.tableName = this.tableName;
			this.arragateSub.foriegnKey = this.foriegnKey;
			this.Add(this.arragateSub);
		}

		return this.arragateSub;
	}

	/**
	 * Inserts the new node between this and any existing condition query. Example: with
	 * A.conditionSub = C1, a call yields A.conditionSub = C2 and C2.conditionSub = C1, so C1's SQL
	 * becomes C2's FROM source.
	 */
	protected SubQuery createConditionSub() {
		SubQuery sub = new SubQuery(this.entity, delegate);
		sub.type = this.type;
		sub.tableName = this.tableName;
		sub.foriegnKey = this.foriegnKey;
		
		if(this.conditionSub != null){
			this.conditionSub.parent = sub;
			sub.conditionSub = this.conditionSub;
		}
		sub.parent = this;
		this.conditionSub = sub;
		return sub;
	}
	
	/**
	 * Looks the property up on this node's table; a root has no table, so it always answers null.
	 */
	public  Type getType(String name) {
		if (this instanceof RootSubQuery) {
			return null;
		}
		
		return ClassHelper.getType(tableName, name, delegate.session.getSessionFactory());
	}
	
	/**
	 * Needs parent set first, and the order matters: the table name is derived from type, and the
	 * foreign key lookup reads the parent's table.
	 */
	protected void init(){
		this.type = this.parent.getType(entity);
		this.tableName = this.getTableName();
		this.foriegnKey =  this.getForeignKey();
	}
	
	/**
	 * Children of a root are named by entity, so the name is returned unchanged there; a
	 * non-association property gives null.
	 */
	public  String getAssociationName(String name) {
		if (this instanceof RootSubQuery) {
			return name;
		}
		Type type = this.getType(name);
		if(!(type instanceof AssociationType)){
			return null;
		}
		AssociationType t = (AssociationType)type;
		SessionFactoryImplementor factory = (SessionFactoryImplementor) delegate.session.getSessionFactory();
		return t.getAssociatedEntityName(factory);
	}

	public List<String> getEntities() {
		return ClassHelper.getExtendClass(tableName);
	}
	
	/**
	 * Drops tables already present on the ancestor chain; if none remain, this is returned
	 * unchanged. Otherwise this is flagged as a union and gets one subclass child per remaining
	 * table, sharing its type and output flag. Example: tables [T, S1] on a node whose table is T
	 * leave [S1], giving one child for S1.
	 */
	private  SubQuery createSubQuery(List<String> types) {
		types = removeCreated(types);
		if(types.size() == 0){
			return this;
		}
		SubQuery sub = this.toUnionSubQuery();
		for (String type : types) {
			SubQuery query = new SubQuery(this.entity,delegate);
			query.tableName = type;
			query.type = sub.type;
			query.isOutput = sub.isOutput;
			query.isSubClass = true;
			sub.Add(query);
		}

		return sub;
	}

	/**
	 * Walks this node and its ancestors; addAllFields relies on it to stop recursing through
	 * cyclic associations.
	 */
	private boolean isCreated(String tableName) {
		SubQuery parent = this;
		while (parent != null) {
			if (parent.tableName != null && parent.tableName.equals(tableName)) {
				return true;
			}
			parent = parent.parent;
		}
		return false;
	}
	
	/**
	 * Filters the given list in place and returns that same list.
	 */
	private List<String> removeCreated(List<String> tables) {
		List<String> created = new ArrayList<>();
		for (String table : tables) {
			if(this.isCreated(table)){
				created.add(table);
			}
		}
		tables.removeAll(created);
		return tables;
	}
	
	/**
	 * Searches direct children first, then the condition query, then each child's subtree depth
	 * first; nodes below the condition query are not searched.
	 */
	public  SubQuery getSubQuery(Expression exp){
		for(SubQuery sub : this.children){
			if(exp.equals(sub.exp)){
				return sub;
			}
		}
		
		if(this.conditionSub != null && this.conditionSub.exp != null && this.conditionSub.exp.equals(exp)){
			return this.conditionSub;
		}

		for(SubQuery sub : this.children){
			SubQuery child = sub.getSubQuery(exp);
			if(child != null){
				return child;
			}
		}

		return null;
	}
	
	/**
	 * A "super" reference is never treated as already created.
	 */
	private boolean isFieldCreated(String name){
		if(name.equals("super")){
			return false;
		}
		
		String tableName = this.getTableName(name);
		return this.isCreated(tableName);
	}

	/**
	 * With no expression, an association whose target table is already on the ancestor chain gives
	 * null, which is how addAllFields stops cycles; an explicit expression always creates a node.
	 * Add must come before init, which reads the parent.
	 */
	public SubQuery createSubQuery( String name, Expression exp) {
		if(exp == null && this.isFieldCreated(name)){
			return null;
		}
		SubQuery sub = new SubQuery(name,delegate);
		this.Add(sub);
		sub.init();
		sub.exp = exp;

		return sub;
	}
	
	/**
	 * Skips init: the table is given and type and output flag are copied from this, while the
	 * foreign key is left for getForeignKey to compute later.
	 */
	public  SubQuery createLimitSubQuery(String name, String type) {
		SubQuery query = new SubQuery(name,delegate);
		query.tableName = type;
		query.type = this.type;
		query.isOutput = this.isOutput;
		query.isSubClass = true;
		this.Add(query);
		return query;
	}
	
	public  SubQuery toUnionSubQuery(){
		this.isUnionSubQuery = true;
		return this;
	}
	
	/**
	 * A flagged node becomes a UnionSubQuery holding the same settings, and its children move to
	 * it (Add repoints their parent). Non-subclass children are marked as superclass queries and
	 * removed, then a deep clone of each is attached under every subclass child. Example: children
	 * S1, S2 (subclasses) and P give union children S1 and S2, each with its own copy of P under a
	 * new ID.
	 */
	private  SubQuery procSelfUnionSubQuery(){
		if(this.isUnionSubQuery){
			UnionSubQuery union = new UnionSubQuery(this.delegate);
			union.copyFrom(this);
			for(SubQuery sub : this.children){
				union.Add(sub);
			}
			List<SubQuery> subs = new ArrayList<>();
			
			for(SubQuery sub : union.children){
				if(!sub.isSubClass){
					sub.isSuperClass = true;
					subs.add(sub);
				}
			}
			union.children.removeAll(subs);
			for(SubQuery sub : union.children){
				for(SubQuery query : subs){
					sub.Add(query.deepClone());
				}
			}
			
			return union;
		}else{
			
			return this;
		}
	}

	/**
	 * Replacements are gathered first and swapped afterwards, since changing children while
	 * iterating them would throw ConcurrentModificationException; each union is appended at the
	 * end, so child order changes. The condition query is not visited.
	 */
	public void procUnionSubQuery() {
		
		Map<SubQuery, SubQuery> unions = new HashMap<SubQuery, SubQuery>(); 
		for(SubQuery sub : this.children){
			SubQuery union = sub.procSelfUnionSubQuery();
			if(union instanceof UnionSubQuery){
				unions.put(sub, union);
			}
		}
		
		for(SubQuery sub : unions.keySet()){
			this.children.remove(sub);
			this.Add(unions.get(sub));
		}
		
		for(SubQuery sub : this.children){
			sub.procUnionSubQuery();
		}
	}

	/**
	 * Expands this node's table into its subclass set first. If the node then has any children,
	 * fields are added to those children, otherwise to the node itself. Scalar properties go into
	 * type buckets under their own names; association properties become output child queries,
	 * filled recursively, only when recure is set and the target is not already on the ancestor
	 * chain.
	 */
	public void addAllFields(boolean recure) {
		List<String> types = this.getEntities();
		
		SubQuery sub = this.createSubQuery(types);
		
		
		List<SubQuery> subs = new ArrayList<>();
		if(sub.children.size() > 0){
			subs = sub.children;
		}else{
			subs.add(sub);
		}
		for(SubQuery query : subs){
			SessionFactory factory = delegate.session.getSessionFactory();
			for (String field : ClassHelper.getFieldNames(query.tableName, factory)) {
				Type subType = query.getType( field);
				
				if (subType instanceof AssociationType) {
					if(recure){
						SubQuery child = query.createSubQuery(field, null);
						if(child != null){
							query.addField(null, child, null);
							child.addAllFields(true);
						}
					}
					
				} else {
					ExpressionType type = ExpressionType.Identy;
					query.addField(field,field, type);
				}
			}
		}
	}

	/**
	 * Associated entity name of the named property, or null when the property is not an
	 * association.
	 */
	private  String getTableName( String entity) {
		Type type = this.getType(entity);
		SessionFactory factory = delegate.session.getSessionFactory();
		if (type instanceof AssociationType) {
			AssociationType associationType = (AssociationType) type;
			SessionFactoryImplementor sf = (SessionFactoryImplementor) factory;
			return associationType.getAssociatedEntityName(sf);
		} else {
			return null;
		}
	}

	/**
	 * "super" reuses the parent's table; a child of the root is named by entity; an aggregate
	 * shares its parent's table. Otherwise the target entity is read from the association type,
	 * and any other type throws.
	 */
	protected String getTableName() {
		if(entity.equals("super")){
			return parent.tableName;
		}
		if (parent instanceof RootSubQuery) {
			return entity;
		}
		if (this instanceof SumSubQuery) {
			return parent.tableName;
		}
		Type type = this.type;
		SessionFactory factory = delegate.session.getSessionFactory();
		if (type instanceof SetType) {
			SetType set = (SetType) type;
			SessionFactoryImplementor sf = (SessionFactoryImplementor) factory;
			return set.getAssociatedEntityName(sf);
		} else if (type instanceof ManyToOneType) {
			ManyToOneType t = (ManyToOneType) type;
			return t.getAssociatedEntityName();
		} else if (type instanceof OneToOneType) {
			// JavaOneToOneType gives its target only through the factory form.
			OneToOneType t = (OneToOneType) type;
			return t.getAssociatedEntityName((SessionFactoryImplementor) factory);
		} else {
			throw new RuntimeException("不支持的类型:" + type);
		}
	}

	/**
	 * A child with no named fields and no type buckets is dropped together with its whole subtree,
	 * unless it is a union; the condition query is not visited.
	 */
	public  void removeNullSelect(){
		List<SubQuery> removes = new ArrayList<>();
		for(SubQuery sub : this.children){
			if(sub.fields.size() == 0 && sub.fieldTypes.size() == 0 && !(sub instanceof UnionSubQuery)){
				removes.add(sub);
			}
		}
		
		this.children.removeAll(removes);
		for(SubQuery sub : this.children){
			sub.removeNullSelect();
		}
	}
	
	/**
	 * When a child's only child is an aggregate, the aggregate replaces that child: if the child
	 * selects nothing, or if the aggregate has groups, in which case it also takes the child's
	 * fields and buckets. Example: A → B (no fields) → Sum becomes A → Sum, with B's entity,
	 * table, key and conditions. Matches are gathered before the list changes.
	 */
	public void procArragateSub() {
		List<SubQuery> removed = new ArrayList<>();
		for (SubQuery sub : this.children) {
			if (sub.children.size() == 1 && sub.children.get(0) instanceof SumSubQuery && sub.fields.size()==0 && sub.fieldTypes.size()==0) {
				SumSubQuery child = (SumSubQuery) sub.children.get(0);
				sub.copyTo(child);
				removed.add(child);
			}else if(sub.children.size() == 1 && sub.children.get(0) instanceof SumSubQuery && sub.children.get(0).groups.size() > 0){
				SumSubQuery child = (SumSubQuery) sub.children.get(0);
				sub.copyTo(child);
				child.fields = sub.fields;
				child.fieldTypes = sub.fieldTypes;
				removed.add(child);
			}
		}

		// sub.parent still points at the intermediate node here; Add repoints it only afterwards.
		for (SubQuery sub : removed) {
			this.children.remove(sub.parent);
			this.Add(sub);
		}

		for (SubQuery sub : this.children) {
			sub.procArragateSub();
		}

		if (this.conditionSub != null) {
			this.conditionSub.procArragateSub();
		}

	}

	/**
	 * Splits the tree so that no result has two output one-to-many branches together. A leaf
	 * yields one Clone; each piece of a child's split joins the first clone of this without a
	 * conflict, or starts a new one. Example: A with output sets B and C gives [A1(B'), A2(C')].
	 */
	public  List<SubQuery> split() {
		List<SubQuery> queries = new ArrayList<SubQuery>();
		if (this.children.size() == 0) {
			SubQuery sub = this.Clone();
			queries.add(sub);
			return queries;
		}

		for (SubQuery sub : this.children) {
			List<SubQuery> childs = sub.split();
			for (SubQuery child : childs) {
				boolean isConfict = true;
				for (SubQuery already : queries) {
					if (!isChildConfict(already, child)) {
						isConfict = false;
						already.Add(child);
						break;
					}
				}

				if (isConfict ) {
					SubQuery self = this.Clone();
					self.Add(child);
					queries.add(self);
				}
			}

		}

		return queries;
	}

	/**
	 * The parent link is set before testing because isOneToMany answers false for a node without a
	 * parent.
	 */
	private static  boolean isChildConfict(SubQuery parent, SubQuery sub) {
		sub.parent = parent;
		for (SubQuery child : parent.children) {
			if (isConfict(child, sub)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tests one and every node of its subtree against two.
	 */
	private static  boolean isConfict(SubQuery one, SubQuery two) {
		if (isOneConfict(one, two)) {
			return true;
		}
		
		for(SubQuery sub : one.children){
			if(isConfict(sub, two)){
				return true;
			}
		}
		
		
		return false;
	}

	/**
	 * A conflict is two output one-to-many nodes; two is checked with its whole subtree.
	 */
	private static  boolean isOneConfict(SubQuery one, SubQuery two) {
		if (one.isOneToMany() && one.isOutput && two.isOneToMany()
				&& two.isOutput) {
			return true;
		}

		for (SubQuery sub : two.children) {
			if (isOneConfict(one, sub)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Typed column positions must exist before the SQL is built; the order by puts rows of one
	 * object next to each other for the folding step. Any exception is rethrown wrapped in a
	 * RuntimeException.
	 */
	public  List<Map<String, Object>> execute() {

		try {
			this.comuteFieldCol();
			String sql = this.getSql();
			String order = this.toOrder();
			if(!order.equals("")){
				sql += " order by " + order;
			}
			
			log.debug(sql);
			List<Map<String, Object>> result = queryToList( sql);
			result = split(result);
			return result;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A runner set on the delegate takes precedence over SqlHelper.
	 */
	private List<Map<String, Object>> queryToList(String sql) {
		if(delegate.sqlRunner != null){
			return delegate.sqlRunner.queryToList(delegate.session, sql, delegate.objectNames);
		}else{
			try {
				return SqlHelper.queryToList(delegate.session, sql, delegate.objectNames);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Numbers the typed columns of each known type from 0 across the whole tree.
	 */
	public void comuteFieldCol() {
		for(Type type : ClassHelper.getTypes()){
			this.computeFieldCol(type,0);
		}
	}
	
	/**
	 * Pre-order numbering: this node's fields of the type take start..start+n-1, then each child,
	 * then the condition query; the subtree total is returned. Example: root 2, child A 3, child B
	 * 1 give root start 0 len 6, A start 2 len 3, B start 5 len 1. It also leaves an empty bucket
	 * for every type on every node.
	 */
	protected int computeFieldCol(Type type,int start) {
		TypeGarther garther = this.getFieldByType(type);
		garther.start = start;
		int len = this.fieldTypes.get(garther.type).fields.size();
		for (SubQuery sub : children) {
			len += sub.computeFieldCol(type,start+len);
		}
		if(this.conditionSub != null){
			len += this.conditionSub.computeFieldCol(type,start + len);
		}
		garther.len = len;
		return len;
	}
	
	/**
	 * Finds the alias whose value equals the expression and turns it into a column name.
	 */
	public  String getFieldName(Expression exp){
		for(Map.Entry<String, Object> entry : this.fields.entrySet()){
			if(entry.getValue().equals(exp)){
				return getFieldName(entry.getKey());
			}
		}
		
		return null;
	}

	/**
	 * Named fields become entity+ID+"_"+field; typed fields become the type string plus absolute
	 * position. Example: index 1 in a bucket starting at 4 gives position 5. Unknown names, or an
	 * empty bucket, come back unchanged.
	 */
	protected String getFieldName( String field) {
		if(this.fields.containsKey(field)){
			return this.entity + this.ID + "_" + field;
		}
		Type type = this.getType(field);
		TypeGarther garther = this.fieldTypes.get(type);
		if(garther == null || garther.len == 0){
			return field;
		}else{
			int index = garther.fields.indexOf(field);
			if(index == -1){
				return field;
			}
			return ClassHelper.getTypeString(type) + (index + garther.start);
		}
	}

	/**
	 * This node is pushed on the delegate's stack around each invoke2 so the expression resolves
	 * against it; null results are skipped.
	 */
	public String toGroup() {
		StringBuilder result = new StringBuilder();
		for (Expression exp : this.groups) {
			delegate.queries.push(this);
			String str = (String) exp.invoke2(this);
			delegate.queries.pop();
			if (str != null) {
				StringHelper.join(result, str);
			}
		}

		return result.toString();
	}

	/**
	 * A "_desc" suffix (5 characters) is cut off and turned into a descending sort. The id column
	 * is added for the top node and for one-to-many nodes that are not union children, not grouped
	 * and not aggregates, so each object's rows stay together; children follow recursively.
	 * Entries are built with a leading comma that is stripped at the end.
	 */
	protected String toOrder() {
		String result = "";

		for (Expression exp : this.orders) {
			exp.delegate.queries.push(this);
			String s = (String) exp.invoke2(this);
			exp.delegate.queries.pop();
			if (s.endsWith("_desc")) {
				result += "," + getFieldName(s.substring(0,s.length()-5)) + " desc";
			} else {
				result += "," + getFieldName(s);
			}
		}

		if(this.parent == null || isOneToMany()){
			if(!(this.parent instanceof UnionSubQuery) && this.groups.size() == 0 && !(this instanceof SumSubQuery)){
				String idName = entity + ID + "_" + this.getKey();
				result += "," + idName;
			}
		}
		
		for(SubQuery sub : this.children){
			String str = sub.toOrder();
			if(!str.equals("")){
				result += "," + str;
			}
		}

		if (result.equals("")) {
			return result;
		} else {
			return result.substring(1);
		}
	}

	/**
	 * Each child is rendered recursively and left-joined as a derived table named entity+ID, with
	 * a g_ prefix for aggregates; an aggregate then groups by its foreign key plus its group
	 * expressions.
	 */
	protected String getSql() {
		String sql = this.getSelfSql();
		String result = "";

		for (SubQuery sub : this.children) {
			String subSql = sub.getSql();
			String join = sub.toOn();
			if(sub instanceof SumSubQuery){
				result += " left join (" + subSql + ") g_" + sub.entity + sub.ID+ " on " + join;
			}else{
				result += " left join (" + subSql + ") " + sub.entity + sub.ID + " on " + join;
			}
		}
		result = sql + result  + this.toWhere();
		
		// Aggregate queries group by the foreign key first, when there is one (a root aggregate has
		// none), followed by any extra group expressions.
		if(this instanceof SumSubQuery){
			String foreignkey = this.getForeignKey();
			StringBuilder builder = new StringBuilder(foreignkey == null ? "" : foreignkey);
			
			String append = this.toGroup();
			StringHelper.join(builder, append);
			
			if(builder.length() != 0){
				result += " group by " + builder.toString();
			}
		}
		
		return result;
	}
	
	/**
	 * Cached value first; a node at the root level has none; a union child uses its union's key;
	 * otherwise the key is looked up from the parent's table and this entity name, and a missing
	 * parent table throws.
	 */
	protected  String getForeignKey(){
		if(this.foriegnKey != null){
			return this.foriegnKey;
		}
		
		if (this.parent == null || this.parent instanceof RootSubQuery) {
			return null;
		}
		
		if(this.parent instanceof UnionSubQuery){
			return this.parent.getForeignKey();
		}
		
		if(this.parent.tableName == null){
			throw new RuntimeException(this.entity + "的父表名为空!");
		}
		
		SessionFactory factory = delegate.session.getSessionFactory();
		return ClassHelper.getForiegnKey(this.parent.tableName,this.entity,factory);
		
	}

	/**
	 * The FROM source is the node's own condition query, or, for the parent's aggregate, the
	 * parent's condition query, as a derived table aliased by the table name; otherwise the plain
	 * table.
	 */
	private  String getSelfSql() {
		
		String select = this.toSelect(null);
		String result = "select " + select + " from ";
		
		if (this.conditionSub != null) {
			result += "(" + this.conditionSub.getSql() + ") " + this.tableName;
		} else if (this.parent != null && this.equals(this.parent.arragateSub) && this.parent.conditionSub != null) {
			result += "(" + this.parent.conditionSub.getSql() + ") " + this.tableName;
		} else {
			result += this.tableName;
		}
		
		return result;
	}

	/**
	 * Each condition is rendered with this node pushed and the results are joined with "and".
	 */
	protected String toWhere() {
		String result = "";
		for (Expression exp : this.conditions) {
			exp.delegate.queries.push(this);
			String s = (String) exp.invoke2(this);
			exp.delegate.queries.pop();
			if (!result.equals("")) {
				result += " and ";
			}
			result += s;
		}

		if (!result.equals("")) {
			result = " where " + result;
		}

		return result;
	}
	
	/**
	 * Set associations match the parent id to the child's c_ foreign-key column, or to the g_
	 * column for aggregates, where the parent's own aggregate matches on the parent's foreign key
	 * column instead; many-to-one and one-to-one match the parent's foreign key to the child's id
	 * alias. Example: entity items, ID 3, key order_id gives "Order.id=items3.c_items3_order_id"
	 * under a table Order.
	 */
	private String toOn() {
		SessionFactory factory = delegate.session.getSessionFactory();
		String tableName = this.parent.tableName;
		
		ClassMetadata cm = factory.getClassMetadata(tableName);
		String foreignkey = this.getForeignKey();
		
		
		Type t = this.type;
		
		if (t instanceof SetType) {
			String key = cm.getIdentifierPropertyName();
			if(this instanceof SumSubQuery){
				if(this.equals(this.parent.arragateSub)){
					return this.parent.tableName + "." + foreignkey + "=" + "g_" + entity + ID + "." + "g_" + entity + ID + "_" + foreignkey;
				}else{
					return this.parent.tableName + "." + key + "=" + "g_" + entity + ID + "." + "g_" + entity + ID + "_" + foreignkey;
				}
			}else{
				return parent.tableName + "." + key + "=" + entity + ID + ".c_" + entity + ID + "_" + foreignkey;
			}
		} else if (t instanceof ManyToOneType) {
			String id = getKey();
			return parent.tableName + "." + foreignkey + "=" + entity + ID + "." + entity + ID + "_" + id;
		} else if (t instanceof OneToOneType) {
			String id = getKey();
			return parent.tableName + "." + foreignkey + "=" + entity + ID + ".c_" + entity + ID + "_" + id;
		} else {
			throw new RuntimeException("不支持的类型!" + t);
		}
		
	}

	/**
	 * For its own table the real column is written with its alias; otherwise only the alias, as
	 * the outer query reads it from a derived table.
	 */
	private String toTypeSelfSelect(Type type,boolean isSelf) {
		String result = "";
		 TypeGarther garther = this.getFieldByType(type);
		
		for (String name : garther.fields) {
			if(isSelf){
				result += "," + name + " " + getFieldName(name);
			}else{
				result += "," + getFieldName(name);
			}
			
		}
		if (result.equals("")) {
			return result;
		} else {
			return result.substring(1);
		}
	}

	/**
	 * A child contributes only when it is inside a condition query, or is output and not an
	 * aggregate.
	 */
	protected String toTypeSelect(Type type,boolean isSelf) {
		StringBuilder result = new StringBuilder();

		String str = this.toTypeSelfSelect(type,isSelf);
		StringHelper.join(result, str);
		for (SubQuery query : this.children) {
			if(!query.isInCondition() && (!query.isOutput || query instanceof SumSubQuery)){
				continue;
			}
			str = query.toTypeSelect(type,false);
			StringHelper.join(result, str);
		}

		return result.toString();
	}
	
	/**
	 * Aggregate columns are used unqualified; others are qualified by the given alias.
	 */
	protected String getFieldName(SubQuery parent,String name){
		if(this instanceof SumSubQuery){
			return getFieldName(name);
		}else{
			return parent.entity + parent.ID + "." + getFieldName(name);
		}
	}

	/**
	 * Re-exposes a descendant's named columns through the joined child's alias; a non-null put
	 * replaces every expression with put. The id alias is added except for aggregates and union
	 * children.
	 */
	protected String toSubSelfSelect(String put, SubQuery parent) {
		StringBuilder result = new StringBuilder();
		if(!delegate.contains(this)){
			for (Map.Entry<String, Object> s : this.fields.entrySet()) {
				String name =  getFieldName(parent,s.getKey());
				if (put != null) {
					name = put + " " + getFieldName(s.getKey());
				}
				StringHelper.join(result, name);
			}
		}

		if (!(this instanceof SumSubQuery) && !(this.parent instanceof UnionSubQuery)) {
			if (put == null) {
				String name = entity + ID + "_" + this.getKey();
				StringHelper.join(result, name);
			} else {
				String name = put + " " + entity + ID + "_" + this.getKey();
				StringHelper.join(result, name);
			}

		}
		return result.toString();
	}

	/**
	 * Subtrees that are neither output nor inside a condition add nothing; deeper nodes keep the
	 * same alias because the joined child's derived table already re-exposes their columns.
	 */
	private String toSubSelect(String put, SubQuery parent) {
		if (!(this.isOutput || this.isInCondition())) {
			return "";
		}
		
		StringBuilder result = new StringBuilder();
		String append = toSubSelfSelect(put, parent);
		StringHelper.join(result, append);
		for (SubQuery sub : this.children) {
			append = sub.toSubSelect(put, parent);
			StringHelper.join(result, append);
		}
		
		return result.toString();
	}

	/**
	 * Strings are used as written; an expression is bound to this node's delegate and rendered
	 * with this node pushed; anything else throws.
	 */
	protected String getValue(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof String) {
			return (String) value;
		}
		if (value instanceof Expression) {
			Expression exp = (Expression) value;
			exp.delegate = this.delegate;
			exp.delegate.queries.push(this);
			String result = (String) exp.invoke2(this);
			exp.delegate.queries.pop();
			return result;
		}
		throw new RuntimeException("属性值只能是表达式或者直接值");
	}

	/**
	 * Column order is own fields, descendants' columns, the id alias (unless a field already uses
	 * the key name), then the foreign key alias: g_ for aggregates, c_ for other non-many-to-one
	 * children. Example: entity items, ID 3, key id gives "id items3_id".
	 */
	protected String toSelfSelect(String put) {
		StringBuilder result = new StringBuilder();
		if(!delegate.contains(this)){
			for (Map.Entry<String, Object> s : this.fields.entrySet()) {
				String alias = s.getKey();
				Object value = s.getValue();
				String exp = getValue(value);
				
				
				if (put != null) {
					exp = put;
				}
				String append = exp + " " + getFieldName(alias);
				
				StringHelper.join(result, append);
			}
		}
		

		for (SubQuery q : this.children) {
			String append = q.toSubSelect(put, q);
			
			StringHelper.join(result, append);
		}

		if (!(this instanceof SumSubQuery) && !(this.parent instanceof UnionSubQuery)) {
			String id = this.getKey();
			String str = put;
			if (put == null) {
				str = id;
			}
			
			if (!this.fields.containsKey(id)) {
				String append = str + " " + entity + ID + "_" + id;
				StringHelper.join(result, append);
			}
		}

		if (this.parent != null && !(this.parent instanceof UnionSubQuery)) {
			String foreignkey = this.getForeignKey();
			
			String str = put;
			if(put == null){
				str = foreignkey;
			}
			if(this instanceof SumSubQuery){
				String append = str + " g_" + this.entity + ID + "_" + foreignkey;
				StringHelper.join(result, append);
			}else if(!(this.type instanceof ManyToOneType)){
				String append = str + " c_" + this.entity + ID + "_" + foreignkey;
				StringHelper.join(result, append);
			}
		}
		
		return result.toString();

	}

	/**
	 * Union children let the union build their select; a condition query exposes table.* so the
	 * outer query sees the raw columns under the table name.
	 */
	protected String toSelect(String put) {
		if (this.parent instanceof UnionSubQuery) {
			UnionSubQuery parent = (UnionSubQuery) this.parent;
			return parent.toSelect(this);
		}
		
		if(this.parent != null && this.parent.conditionSub == this){
			return this.tableName + ".*";
		}

		StringBuilder result =  new StringBuilder();
		String str = this.toSelfSelect(put);
		StringHelper.join(result, str);
		
		for(Type t : ClassHelper.getTypes()){
			str = toTypeSelect(t,true);
			StringHelper.join(result, str);
		}
		
		return result.toString();
	}
	
	/**
	 * True when any ancestor is a condition query; the condition query itself answers false.
	 */
	private boolean isInCondition(){
		if(this.isCondition()){
			return false;
		}
		
		SubQuery parent = this.parent;
		while(parent != null){
			if(parent.isCondition()){
				return true;
			}
			parent = parent.parent;
		}
		return false;
	}
	
	private boolean isCondition(){
		if (this.parent != null && this.parent.conditionSub == this) {
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Nodes directly under a root never count as one-to-many; otherwise only set types do.
	 */
	public  boolean isOneToMany() {
		if (this.parent == null || this.parent instanceof RootSubQuery) {
			return false;
		} else {
			return type instanceof SetType;
		}
	}
	
	public  String getKey() {
		SessionFactory factory = delegate.session.getSessionFactory();
		return ClassHelper.getKey(this.tableName, factory);
	}
	
	private List<Map<String, Object>> split(List<Map<String, Object>> list) {
		List<Map<String, Object>> result = new ArrayList<>();
		for (Map<String, Object> map : list) {
			split(map,result,parent);
		}
		return result;
	}

	/**
	 * Grouped nodes and a top-level aggregate emit one flat map per row. Otherwise a null id adds
	 * nothing for a set and puts null under the entity name for a to-one; the set's list is
	 * created in the parent object first, so an object with no child rows still gets an empty
	 * list.
	 */
	protected void split( Map<String, Object> map,
			List<Map<String, Object>> result, SubQuery parent) {

		if (this.groups.size() <= 0 && (this.parent != null || !(this instanceof SumSubQuery))) {
			String key = getKey();
			String idName = this.getIdName();
			
			List<Map<String, Object>> children = null;
			if (parent != null && this.isOneToMany()) {
				children = parent.getSet(entity);
			}
			
			if (map.get(idName) == null) {
				if(this.isOneToMany()){
					return;
				}
				parent.obj.put(entity, null);
				return;
			}

			// A new row starts a new object unless the cached one has the same id and, under a
			// parent, is still the one the parent's current object holds (the last of its list,
			// or its to-one value); this relies on the order by clause keeping equal ids adjacent.
			if (this.obj == null || !this.obj.get(key).equals(map.get(idName)) || (parent != null && this.obj != (this.isOneToMany() ? (children.isEmpty() ? null : children.get(children.size() - 1)) : parent.obj.get(entity)))) {
				this.obj = this.getPartial(map);

				if (parent != null){
					if(this.isOneToMany()){
						children.add(this.obj);
					}else{
						parent.obj.put(entity, this.obj);
					}
				}else{
					result.add(this.obj);
				}
			}

			// Only output children are folded; others were selected only for joins or conditions.
			for (SubQuery sub : this.children) {
				if(sub.isOutput){
					sub.split(map,result, this);
				}
			}
		} else {
			result.add(this.getGroupPartial(map));
		}

	}

	/**
	 * Lazily creates the list under the entity key in the current object.
	 */
	private List<Map<String, Object>> getSet(String entity) {
		List<Map<String, Object>> children = (List<Map<String, Object>>) obj
				.get(entity);
		if (children == null) {
			children = new ArrayList<>();
			this.obj.put(entity, children);
		}
		return children;
	}

	/**
	 * A union child reads its id from the union's alias, since union children select no id column
	 * of their own.
	 */
	private String getIdName() {
		if(parent instanceof UnionSubQuery){
			return parent.entity + parent.ID + "_" + this.getKey();
		}else{
			return entity + ID + "_" + this.getKey();
		}
	}

	/**
	 * Keys are the plain field names; no id is included.
	 */
	private Map<String, Object> getGroupPartial(
			Map<String, Object> map) {
		Map<String, Object> result = new HashMap<>();

		for (Map.Entry<String, Object> entry : this.fields.entrySet()) {
			String name = entity + ID + "_" + entry.getKey();
			result.put(entry.getKey(), map.get(name));
		}
		
		for(TypeGarther garther : fieldTypes.values()){
			int pos = 0;
			for(String str : garther.fields){
				String key = ClassHelper.getTypeString(garther.type) + (garther.start + pos);
				result.put(str, map.get(key));
				pos++;
			}
		}
		

		return result;
	}

	/**
	 * A null id yields null; union children also record their table under "type" so the subclass
	 * of each object can be seen.
	 */
	protected Map<String, Object> getPartial(
			Map<String, Object> map) {
		Map<String, Object> result = new HashMap<>();
		String id = this.getIdName();
		Object keyValue = map.get(id);
		if (keyValue == null) {
			return null;
		}
		result.put(this.getKey(), keyValue);
		if(parent instanceof UnionSubQuery){
			result.put("type", tableName);
		}

		// 处理查询的属性
		for (Map.Entry<String, Object> entry : this.fields.entrySet()) {
			String name = entity + ID + "_" + entry.getKey();
			result.put(entry.getKey(), map.get(name));
		}

		for(TypeGarther garther : fieldTypes.values()){
			int pos = 0;
			for(String str : garther.fields){
				String key = ClassHelper.getTypeString(garther.type) + (garther.start + pos);
				result.put(str, map.get(key));
				pos++;
			}
		}
		
		return result;
	}

	/**
	 * Walks both lists in step and expects list to have at least as many entries as result; nested
	 * children are merged recursively by entity name, a to-one's two maps as one-element lists.
	 * Where result has no value, list's value is put.
	 */
	protected void combine(List<Map<String, Object>> result,
			List<Map<String, Object>> list) {
		Iterator<Map<String, Object>> resultIterator = result.iterator();
		Iterator<Map<String, Object>> listIterator = list.iterator();

		while (resultIterator.hasNext()) {
			Map<String, Object> resultObj = resultIterator.next();
			Map<String, Object> listObj = listIterator.next();
			for (SubQuery sub : this.children) {
				// Aggregate children are left out of the merge.
				if (sub instanceof SumSubQuery) {
					continue;
				}
				Object value = resultObj.get(sub.entity);
				if (value instanceof Map) {
					sub.combine(Collections.singletonList((Map<String, Object>) value),
							Collections.singletonList((Map<String, Object>) listObj.get(sub.entity)));
				} else if (value != null) {
					sub.combine((List<Map<String, Object>>) resultObj
							.get(sub.entity),
							(List<Map<String, Object>>) listObj.get(sub.entity));
				} else {
					resultObj.put(sub.entity, listObj.get(sub.entity));
				}
			}
		}
	}

	@Override
	public String toString() {
		return toString(0);
	}

	/**
	 * Debug dump indented four spaces per level; the condition query is printed after the
	 * children, preceded by its expression.
	 */
	private String toString(int level) {
		String result = space(level) + toSelfString() + "[\n";
		for (SubQuery sub : children) {
			result += sub.toString(level + 1);
		}

		if (this.conditionSub != null) {
			result += space(level + 1) + "condition:" + this.conditionSub.exp
					+ "\n";
			result += this.conditionSub.toString(level + 1);
		}
		result += space(level) + "]\n";
		return result;
	}

	/**
	 * One-line summary with kind prefixes, alias, table and collection sizes.
	 */
	protected String toSelfString() {
		
		String isUnion = this.isUnionSubQuery ? "union: " : "";
		String unionClass = this instanceof UnionSubQuery ? "unionClass: " : "";
		String isSum = this instanceof SumSubQuery ? "sum: " : "";
		return isSum + unionClass + isUnion + entity + ID + "," + tableName
				+ " conds: " + conditions.size() + " groups: " + groups.size()
				+ " orders: " + orders.size() + " fiels: " + fields.size() + " types: " + fieldTypes.size();
	}

	private String space(int level) {
		String result = "";
		for (int i = 0; i < level; i++) {
			result += "    ";
		}

		return result;
	}

}
