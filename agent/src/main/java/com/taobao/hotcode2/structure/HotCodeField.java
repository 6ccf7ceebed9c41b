package com.taobao.hotcode2.structure;

/**
 * A field of a class file; two fields are equal when their names and descriptors are. value is
 * the field's ConstantValue, or null.
 */
public class HotCodeField {

    private final int access;
    private final String name;
    private final String desc;
    private final Object value;

    public HotCodeField(int access, String name, String desc, Object value) {
        this.access = access;
        this.name = name;
        this.desc = desc;
        this.value = value;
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

    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HotCodeField)) {
            return false;
        }
        HotCodeField other = (HotCodeField) o;
        // access and value are left out, so a field whose modifiers or constant changed still
        // equals its old version.
        return name.equals(other.name) && desc.equals(other.desc);
    }

    @Override
    public int hashCode() {
        // Uses the same two parts as equals. For example, name "a" (97) and desc "I" (73) give
        // 97*31+73 = 3080.
        return name.hashCode() * 31 + desc.hashCode();
    }
}
