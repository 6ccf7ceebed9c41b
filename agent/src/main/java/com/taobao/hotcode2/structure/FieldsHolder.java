/*
 * Stores field values by key in a map. For a key with no stored value, getField returns a zero
 * default chosen from the field's type descriptor. Values go in through addField and come out
 * through getField.
 */
package com.taobao.hotcode2.structure;

import com.taobao.hotcode2.third.party.lib.org.apache.commons.lang.builder.ToStringBuilder;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.lang.builder.ToStringStyle;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Type;

import java.util.HashMap;
import java.util.Map;

public class FieldsHolder {
    private Map<String, Object> fields = new HashMap<String, Object>();

    public Object getField(String fieldKey, String desc) {
        // A stored null also falls through to the default, because a null value and a missing key
        // look the same here.
        Object obj = fields.get(fieldKey);
        if(obj != null) {
            return obj;
        }
        // The descriptor is parsed with ASM Type. For example "J" has sort LONG and yields Long 0,
        // while an object or array descriptor matches no branch and yields null.
        Type type = Type.getType(desc);
        if (type.getSort() == Type.BOOLEAN) {
            obj = new Boolean(false);
        } else if (type.getSort() == Type.BYTE) {
            obj = new Byte((byte) 0);
        } else if (type.getSort() == Type.CHAR) {
            obj = new Character((char) 0);
        } else if (type.getSort() == Type.DOUBLE) {
            obj = new Double(0);
        } else if (type.getSort() == Type.FLOAT) {
            obj = new Float(0);
        } else if (type.getSort() == Type.INT) {
            obj = new Integer(0);
        } else if (type.getSort() == Type.LONG) {
            obj = new Long(0);
        } else if (type.getSort() == Type.SHORT) {
            obj = new Short((short) 0);
        }
        // The default is never put into the map, so each miss builds a new boxed value.
        return obj;
    }

    public void addField(String fieldKey, Object value) {
        fields.put(fieldKey, value);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }

}
