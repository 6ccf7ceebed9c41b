/*
 * Abstract view of a class hierarchy that the common-superclass search walks, with subtypes backed
 * by class-file bytes or by loaded Class objects. The subtype checks here compare types by name,
 * so a byte-backed and a Class-backed view of the same type count as equal.
 */
package com.taobao.hotcode2.asm;

import com.taobao.hotcode2.third.party.lib.org.apache.commons.lang.builder.ToStringBuilder;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.lang.builder.ToStringStyle;

abstract class HotCode2Class {
	
	abstract HotCode2Class getSuperclass();
	
	abstract boolean isInterface();
	
	abstract String name();
	
	abstract HotCode2Class[] getInterfaces();
	
	/**
	 * Walks this type and every superclass, checking each declared interface by name and recursing
	 * into that interface's own super-interfaces.
	 */
	boolean extendsOrImplements(HotCode2Class clazz) {
		HotCode2Class n = this;
        while (n != null) {
            HotCode2Class[] ifts = n.getInterfaces();
            for (HotCode2Class sn : ifts) {
                if (sn.name().equals(clazz.name()) || sn.extendsOrImplements(clazz)) {
                    return true;
                }
            }
            n = n.getSuperclass();
        }
        return false;
	}
	
	/**
	 * Only strict superclasses match: a type is not its own subclass here, because each step
	 * compares the parent's name, never the current one.
	 */
	boolean isSubclassOf(HotCode2Class clazz) {
		HotCode2Class n = this;
		while (n != null) {
			if (n.getSuperclass() != null && n.getSuperclass().name().equals(clazz.name())) {
				return true;
			}
            n = n.getSuperclass();
		}
		return false;
	}
	
	/**
	 * Identity, strict subclassing, and interface implementation are checked in turn, in that
	 * order.
	 */
	boolean isAssignableFrom(HotCode2Class clazz) {
        if (this == clazz) {
            return true;
        }
        if (clazz.isSubclassOf(this)) {
            return true;
        }
        if (isInterface()) {
            if (clazz.extendsOrImplements(this)) {
                return true;
            }
        }
        // An interface type is assignable only to Object among non-interface targets.
        if (clazz.isInterface()) {
            return "java.lang.Object".equals(name());
        }
        return false;
    }


	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.DEFAULT_STYLE);
	}
}
