/*
 * Wraps an already loaded Class so it can stand in the same hierarchy walks as byte-backed views.
 * Parents and interfaces are wrapped fresh on each call.
 */
package com.taobao.hotcode2.asm;

class ClassHotCode2Class extends HotCode2Class {
	Class<?> target;
	ClassHotCode2Class(Class<?> target) {
		this.target = target;
	}

	@Override
	HotCode2Class getSuperclass() {
		Class<?> superClass = target.getSuperclass();
		if(superClass != null) {
			return new ClassHotCode2Class(superClass);
		}
		return null;
	}

	@Override
	boolean isInterface() {
		return target.isInterface();
	}

	@Override
	String name() {
		return target.getName();
	}

	@Override
	HotCode2Class[] getInterfaces() {
		Class<?>[] clazzes = target.getInterfaces();
		HotCode2Class[] hclazzes = new HotCode2Class[clazzes.length];
		for(int i=0;i<hclazzes.length;i++) {
			hclazzes[i] = new ClassHotCode2Class(clazzes[i]);
		}
		return hclazzes;
	}
	
	@Override
	boolean isAssignableFrom(HotCode2Class clazz) {
		if(clazz instanceof ClassHotCode2Class) {
			// When both sides are Class-backed the JVM's own assignability check answers directly;
			// mixed pairs fall back to the name-based walk in the base class.
			return target.isAssignableFrom(((ClassHotCode2Class)clazz).target);
		} else {
			return super.isAssignableFrom(clazz);
		}
	}
	
}
