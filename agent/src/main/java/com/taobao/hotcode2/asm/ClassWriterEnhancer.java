/*
 * Overrides ASM's common-superclass lookup used during frame computation, so that it resolves
 * types against a given loader. Each name is first looked up as a mapped class file and read as
 * bytes; only when no such file exists is the class loaded, with Object as the last resort.
 */
package com.taobao.hotcode2.asm;

import com.taobao.hotcode2.config.ConfigurationFactory;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.FileUtils;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassReader;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.ClassWriter;

import java.io.File;
import java.io.IOException;

public class ClassWriterEnhancer extends ClassWriter {
	private static final Class<?> OBJ_CLASS = Object.class;
	private ClassLoader classLoader;
	
	public ClassWriterEnhancer(ClassReader classReader, int flags, ClassLoader classLoader) {
		super(classReader, flags);
		this.classLoader = classLoader;
	}



	@Override
	protected String getCommonSuperClass(String type1, String type2) {
		// Without a loader, ASM's default lookup is used unchanged.
		if(classLoader == null) {
			return super.getCommonSuperClass(type1, type2);
		}
		if(type1.equals(type2)) {
			return type1;
		}
		HotCode2Class clazz1 = getHotCode2Class(type1.replace('/', '.'), classLoader);
		HotCode2Class clazz2 = getHotCode2Class(type2.replace('/', '.'), classLoader);
		// Object is a supertype of everything, so either side being Object ends the search.
		if ("java.lang.Object".equals(clazz1.name()) || "java.lang.Object".equals(clazz2.name())) {
			return "java/lang/Object";
		}
		if(clazz1.isAssignableFrom(clazz2)) {
			return type1;
		}
		if(clazz2.isAssignableFrom(clazz1)) {
			return type2;
		}
		// Two unrelated types where one is an interface have only Object in common for frame
		// purposes.
		if(clazz1.isInterface() || clazz2.isInterface()) {
			return "java/lang/Object";
		}
		// Climbs type1's superclass chain until a class accepts type2. Example:
		// java/util/ArrayList and java/util/LinkedList are unrelated, so the walk moves to
		// AbstractList; LinkedList's chain reaches AbstractList, giving "java/util/AbstractList".
		do {
			clazz1 = clazz1.getSuperclass();
		} while (!clazz1.isAssignableFrom(clazz2));
		return clazz1.name().replace('.', '/');
	}

	private static HotCode2Class getHotCode2Class(String className, ClassLoader classLoader) {
		// A mapped file lets the type be inspected from its bytes without defining it through the
		// loader.
		File file = ConfigurationFactory.getInstance().getMappedClassFile(className, classLoader);
		ClassReader cr = getClassReader(file);
		if(cr != null) {
			return new ByteHotCode2Class(cr, className, classLoader);
		}
		
		Class<?> clazz = null;
		try {
			clazz = classLoader.loadClass(className);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch(LinkageError e) {
			e.printStackTrace();
		}
		// A class that cannot be loaded or linked is treated as Object, so the walk still ends.
		if(clazz == null) {
			clazz = OBJ_CLASS;
		}
		return new ClassHotCode2Class(clazz);
	}
	
	private static ClassReader getClassReader(File file) {
		if(file == null) {
			return null;
		}
		try {
			byte[] code = FileUtils.readFileToByteArray(file);
			if(code == null) {
				return null;
			}
			return new ClassReader(code);
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * Entry point for ByteHotCode2Class to resolve its parent names the same way.
	 */
	static HotCode2Class get(String name, ClassLoader loader) {
		return getHotCode2Class(name, loader);
	}
}
