/*
 * Answers schema questions about entity names by asking Hibernate's metadata first and falling
 * back to reflection on public fields of classes in the com.af.entity package. It maps Hibernate
 * scalar types to short codes, lists property names, finds identifier and join columns, finds
 * concrete subclasses of an entity by scanning the package on the class path (directories or
 * jars), and resolves a property's type. For public fields Hibernate does not map, it builds
 * JavaListType, JavaOneToOneType or JavaManyToOneType instead. The package scan and the scalar
 * type list are each built once and then kept in static fields.
 */
package com.af.path;

import com.af.path.types.JavaListType;
import com.af.path.types.JavaManyToOneType;
import com.af.path.types.JavaOneToOneType;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

import org.hibernate.QueryException;
import org.hibernate.SessionFactory;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.persister.entity.Joinable;
import org.hibernate.persister.entity.SingleTableEntityPersister;
import org.hibernate.type.AssociationType;
import org.hibernate.type.BigDecimalType;
import org.hibernate.type.DateType;
import org.hibernate.type.DoubleType;
import org.hibernate.type.IntegerType;
import org.hibernate.type.ManyToOneType;
import org.hibernate.type.StringType;
import org.hibernate.type.TimestampType;
import org.hibernate.type.Type;

public class ClassHelper {
	/**
	 * Ends with a dot so a simple name can be appended directly; only isInterface reads it, the
	 * other methods concatenate the same literal themselves.
	 */
	static String packageName = "com.af.entity.";

	/**
	 * Cache filled by the first successful getClassInPackage call and returned on later calls
	 * whatever package name they pass.
	 */
	static List<Class<?>> classes = null;
	
	
	/**
	 * Covers exactly the six types that getTypes lists, for example IntegerType gives "i" and
	 * TimestampType gives "t"; any other type, including association types, throws.
	 */
	public static String getTypeString(Type t) {
		if (t instanceof StringType)
			return "s";
		if (t instanceof IntegerType)
			return "i";
		if (t instanceof DateType)
			return "dt";
		if (t instanceof DoubleType)
			return "d";
		if (t instanceof BigDecimalType)
			return "b";
		if (t instanceof TimestampType)
			return "t";

		throw new RuntimeException("没有该类型的字符串表示" + t);
	}

	static List<Type> types = null;

	public static synchronized List<Type> getTypes() {
		// Lazily built under the class lock, so no caller sees the list before it is filled.
		if (types == null) {
			types = new ArrayList<Type>();
			types.add(StringType.INSTANCE);
			types.add(IntegerType.INSTANCE);
			types.add(DateType.INSTANCE);
			types.add(DoubleType.INSTANCE);
			types.add(BigDecimalType.INSTANCE);
			types.add(TimestampType.INSTANCE);
		}
		return types;
	}

	public static boolean isInterface(String table) {
		try {
			// A missing class is reported as "not an interface" rather than as an error.
			Class c = Class.forName(packageName + table);
			return c.isInterface();
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Returns Hibernate's mapped property names, which exclude the identifier, followed by the
	 * entity class's public fields, inherited ones included; a name that is both mapped and a
	 * public field appears twice.
	 */
	public static List<String> getFieldNames(String table, SessionFactory factory) {
		List<String> result = new ArrayList<String>();
		// Interface entities return an empty list before Hibernate is asked, so they never hit the
		// missing-metadata exception.
		if (isInterface(table))
			return result;
		ClassMetadata meta = factory.getClassMetadata(table);
		if (meta == null)
			throw new RuntimeException("没找到表" + table + "的配置");
		for (String field : meta.getPropertyNames()) {
			result.add(field);
		}
		try {
			Class c = Class.forName("com.af.entity." + table);
			for (Field field : c.getFields()) {
				result.add(field.getName());
			}
			return result;
		} catch (ClassNotFoundException e) {
			return result;
		}
	}

	public static String getKey(String table, SessionFactory factory) {
		ClassMetadata cm = factory.getClassMetadata(table);
		if (cm == null)
			throw new RuntimeException("找不到表：" + table);
		// Gives the identifier's property name, not its column name.
		return cm.getIdentifierPropertyName();
	}

	/**
	 * The annotation lookup runs only when Hibernate yields null, that is for a non-association or
	 * for a property it does not know.
	 */
	public static String getForiegnKey(String table, String name, SessionFactory factory) {
		String foreignKey = getForeignKeyFromHibernate(table, name, factory);
		if (foreignKey != null)
			return foreignKey;
		return getForiegnKey(table, name);
	}

	public static String getForiegnKey(String table, String name) {
		try {
			Class c = Class.forName("com.af.entity." + table);

			Field field = c.getField(name);

			OneToMany oneToMany = field.getAnnotation(OneToMany.class);
			if (oneToMany != null) {
				return oneToMany.mappedBy();
			}
			OneToOne oneToOne = field.getAnnotation(OneToOne.class);
			if (oneToOne != null) {
				return oneToOne.mappedBy();
			}
			ManyToOne manyToOne = field.getAnnotation(ManyToOne.class);
			if (manyToOne == null) {
				throw new RuntimeException("表" + table + "属性" + name + "不是关联关系");
			}
			JoinColumn column = field.getAnnotation(JoinColumn.class);
			return column.name();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException("表" + table + "没有" + name + "属性");
		}
	}

	/**
	 * Returns null for scalar or unknown properties so the caller can fall back to annotations;
	 * only an unconfigured entity throws.
	 */
	private static String getForeignKeyFromHibernate(String table, String name, SessionFactory factory) {
		ClassMetadata cm = factory.getClassMetadata(table);
		if (cm == null)
			throw new RuntimeException("表" + table + "在hibernate里没有配置!");
		try {
			Type type = cm.getPropertyType(name);
			if (!(type instanceof AssociationType))
				return null;
			// A many-to-one joins on its own column in this table, not on the target's id.
			if (type instanceof ManyToOneType)
				return ((AbstractEntityPersister) cm).getPropertyColumnNames(name)[0];
			// For a collection the joinable is the collection persister, whose key columns hold
			// the foreign key in the child table; for an entity-valued association it is the
			// target entity's persister.
			AssociationType associationType = (AssociationType) type;
			SessionFactoryImplementor sf = (SessionFactoryImplementor) factory;
			Joinable join = associationType.getAssociatedJoinable(sf);

			return join.getKeyColumnNames()[0];

		} catch (QueryException e) {
			// unknown property: no foreign key known to hibernate
		}

		return null;
	}

	/**
	 * Returns the simple names of concrete strict subtypes, so the entity itself is excluded; e.g.
	 * abstract A with concrete subclass B gives ["B"]. If the entity has no class, the result is
	 * just [entity].
	 */
	public static List<String> getExtendClass(String entity) {
		List<String> result = new ArrayList<String>();
		try {
			Class c = Class.forName("com.af.entity." + entity);
			List<Class<?>> cs = getClassInPackage("com.af.entity");
			for (Class ac : cs) {
				if (c.isAssignableFrom(ac) && ac != c && !ac.isInterface() && !Modifier.isAbstract(ac.getModifiers())) {
					String name = ac.getName();
					// Drops the package prefix: "com.af.entity" is 13 characters, plus 1 for the
					// dot, so "com.af.entity.B" becomes "B".
					name = name.substring("com.af.entity".length() + 1);
					result.add(name);
				}
			}
		} catch (ClassNotFoundException e) {
			result.add(entity);
			return result;
		}
		return result;
	}

	public static List<Class<?>> getClassInPackage(String packName) {
		// The cache is assigned only after a scan completes without an IOException.
		if (ClassHelper.classes != null)
			return ClassHelper.classes;
		List<Class<?>> result = new ArrayList<>();
		String path = packName.replace('.', '/');
		try {
			final Enumeration<URL> dirs = Thread.currentThread().getContextClassLoader().getResources(path);
			while (dirs.hasMoreElements()) {
				URL url = dirs.nextElement();

				String protocol = url.getProtocol();

				if ("file".equals(protocol)) {
					// url.getFile() is percent-encoded, so paths containing spaces must be decoded
					// before File can open them.
					String filePath = URLDecoder.decode(url.getFile(), "UTF-8");
					result.addAll(getClassInPath(packName, filePath));
				} else if ("jar".equals(protocol)) {
					JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
					result.addAll(getClassInJar(jar, path, packName));
				}
			}
			ClassHelper.classes = result;
			return result;
		} catch (IOException e) {
			throw new RuntimeException("获取包错误：" + path);
		}
	}

	/**
	 * Keeps only classes directly in the package. For "com/af/entity/User.class" the substring
	 * runs from 14 to length minus 6, giving "User"; "com/af/entity/sub/X.class" leaves "sub/X",
	 * which contains '/' and is skipped.
	 */
	private static List<Class<?>> getClassInJar(JarFile jar, String packageDirName, String packageName) {
		List<Class<?>> result = new ArrayList<Class<?>>();
		try {
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				String name = entry.getName();
				if (name.charAt(0) == '/') {
					name = name.substring(1);
				}

				if (name.startsWith(packageDirName)) {
					if (name.endsWith(".class")) {
						int idx = name.lastIndexOf('/');
						if (idx != -1) {
							if (name.endsWith(".class")) {
								// Indexing the slash path with the dotted name's length works
								// because both spellings have the same length.
								String className = name.substring(packageName.length() + 1, name.length() - 6);
								if (className.indexOf('/') == -1)
									result.add(Class.forName(packageName + '.' + className));
							}
						}
					}
				}
			}
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		return result;
	}

	/**
	 * Lists only the directory's own .class files without descending into subdirectories;
	 * Class.forName loads and initialises each class found.
	 */
	private static List<Class<?>> getClassInPath(String packName, String filePath) {
		List<Class<?>> result = new ArrayList<>();
		File dir = new File(filePath);
		File[] dirfiles = dir.listFiles(new FileFilter() {
			public boolean accept(File file) {
				return file.getName().endsWith(".class");
			}
		});
		try {
			for (File file : dirfiles) {
				// Removes the six characters of ".class".
				String className = file.getName().substring(0, file.getName().length() - 6);
				Class<?> c = Class.forName(packName + "." + className);
				result.add(c);
			}
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		return result;
	}

	/**
	 * Hibernate's type is returned when the property is mapped; a QueryException switches to
	 * reflection on the public field.
	 */
	public static Type getType(String tableName, String name, SessionFactory factory) {
		ClassMetadata cm = factory.getClassMetadata(tableName);
		if (cm == null)
			throw new RuntimeException("未找到实体:" + tableName);
		try {

			return cm.getPropertyType(name);
		} catch (QueryException e) {
			try {
				Class<?> c = Class.forName("com.af.entity." + tableName);
				Field field = c.getField(name);

				Class<?> fieldClass = field.getType();
				// The element type comes from the first type argument, and its simple name is
				// kept, e.g. List<com.af.entity.Item> gives refName "Item".
				if (fieldClass == List.class) {
				    ParameterizedType paramType = (ParameterizedType) field.getGenericType();
				    String refNames = paramType.getActualTypeArguments()[0].getTypeName();
				    String[] names = refNames.split("\\.");
				    String refName = names[names.length - 1];

				    return new JavaListType(name, refName);
				}
				OneToOne oneToOne = field.getAnnotation(OneToOne.class);
				if (oneToOne != null) {
					// One-to-one carries the target's table name from its Hibernate persister,
					// while many-to-one below carries the target's simple class name.
					SingleTableEntityPersister table = (SingleTableEntityPersister) factory.getClassMetadata(fieldClass);
					String tname = table.getTableName();
					return new JavaOneToOneType(name, tname);
				}
				ManyToOne manyToOne = field.getAnnotation(ManyToOne.class);
				if (manyToOne != null) {
					String tname = fieldClass.getName();
					String[] names = tname.split("\\.");
					String refName = names[names.length - 1];
					return new JavaManyToOneType(name, refName);
				}
			} catch (ClassNotFoundException ex) {
				throw new RuntimeException("表" + tableName + "没有" + name + "属性");
			} catch (NoSuchFieldException ex) {
				throw new RuntimeException("表" + tableName + "没有" + name + "属性");
			}
			// Reached when the field exists but is neither a List nor annotated one-to-one or
			// many-to-one.
			throw new RuntimeException(tableName + "没有" + name + "属性");
		}
	}
}
