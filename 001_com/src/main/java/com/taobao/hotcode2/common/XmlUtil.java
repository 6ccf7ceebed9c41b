package com.taobao.hotcode2.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import nanoxml.XMLElement;
import nanoxml.XMLParseException;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang.StringUtils;

/**
 * Helpers over nanoxml elements. Values are trimmed and blank ones become null.
 */
public class XmlUtil {
    /**
     * A leading BOM is dropped and the text is always decoded as UTF-8, whatever encoding the
     * document declares.
     */
    public static XMLElement toXmlElement(InputStream is) throws XMLParseException, IOException {
        XMLElement element = new XMLElement(true);
        BOMInputStream bis = new BOMInputStream(is);
        element.parseFromReader(new InputStreamReader(bis, Charset.forName("UTF-8")));
        return element;
    }

    /**
     * Content that is empty or only whitespace is returned as null.
     */
    public static String getContent(XMLElement element) {
        return StringUtils.trimToNull(element.getContent());
    }

    public static String getStringAttribute(XMLElement element, String name) {
        return StringUtils.trimToNull(element.getStringAttribute(name));
    }

    public static String getRequiredStringAttribute(XMLElement element, String name) {
        String attr = getStringAttribute(element, name);
        if (attr == null) {
            throw new IllegalStateException(
                "Attribute '" + name + "' is required");
        }
        return attr;
    }

    /**
     * The attribute is preferred, and the element's trimmed body is used only when the attribute
     * is absent or blank.
     */
    public static String getRequiredStringAttributeOrContent(XMLElement element, String name) {
        String attr = getStringAttribute(element, name);
        if (attr == null) {
            attr = getContent(element);
        }
        if (attr == null) {
            throw new IllegalStateException(
                "Attribute '" + name + "' is required");
        }
        return attr;
    }

    @SuppressWarnings("unchecked")
    public static XMLElement getChildByName(XMLElement element, String name) {
        Vector<XMLElement> v = element.getChildren();
        for (XMLElement el : v) {
            if (name.equals(el.getName())) {
                return el;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static XMLElement[] getChildrenByName(XMLElement element, String name) {
        List<XMLElement> elements = new ArrayList<XMLElement>();

        Vector<XMLElement> v = element.getChildren();
        for (XMLElement el : v) {
            if (name.equals(el.getName())) {
                elements.add(el);
            }
        }
        return elements.toArray(new XMLElement[elements.size()]);
    }

    @SuppressWarnings("unchecked")
    public static XMLElement[] getChildren(XMLElement element) {
        Vector<XMLElement> v = element.getChildren();
        return v.toArray(new XMLElement[v.size()]);
    }

}
