/*
 * Turns any non-null value into a String: strings pass through unchanged, char arrays become a
 * String of their characters, and every other object uses its own toString.
 */
package com.taobao.hotcode2.toolkit.util.typeconvert.converters;

import com.taobao.hotcode2.toolkit.util.typeconvert.ConvertChain;
import com.taobao.hotcode2.toolkit.util.typeconvert.ConvertFailedException;
import com.taobao.hotcode2.toolkit.util.typeconvert.Converter;

/**
 * 类型转换：字符串
 * 
 */
public class StringConverter implements Converter {
    protected static final String DEFAULT_VALUE = "";

    @Override
    public Object convert(Object value, ConvertChain chain) {
        // 无法转换null对象
        if (value == null) {
            // The exception carries the empty-string default so the caller can fall back to it;
            // the chain argument is never consulted.
            throw new ConvertFailedException().setDefaultValue(DEFAULT_VALUE);
        }

        // 对象本身已经是字符串对象
        if (value instanceof String) {
            return value;
        }

        // char[]转换成String
        if ((value.getClass().isArray()) && (value.getClass().getComponentType().equals(char.class))) {
            return new String((char[]) value);
        }

        // 其他任何对象都可以直接toString
        return value.toString();
    }
}
