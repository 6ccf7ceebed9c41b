/*
 * Identifies a method by name and descriptor only; access is carried but left out of equals and
 * hashCode, so the same method with changed modifiers in two class versions still matches.
 * toString gives, for example, "add(II)I".
 */
package com.taobao.hotcode2.structure;

/**
 * A method of a class file; two methods are equal when their names and descriptors are.
 */
public class HotCodeMethod {

    private final int access;
    private final String name;
    private final String desc;

    public HotCodeMethod(int access, String name, String desc) {
        this.access = access;
        this.name = name;
        this.desc = desc;
    }

    public int getAccess() {
        return access;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HotCodeMethod)) {
            return false;
        }
        HotCodeMethod other = (HotCodeMethod) o;
        // Access is not compared, which keeps equals consistent with hashCode.
        return name.equals(other.name) && desc.equals(other.desc);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + desc.hashCode();
    }

    @Override
    public String toString() {
        return name + desc;
    }
}
