/*
 * Wraps the bundled NanoXML parser with helpers for reading configuration XML. toXmlElement parses
 * a whole stream into a root element. The attribute and content getters trim values and turn blank
 * ones into null, so callers only test for null, and the required variants turn that null into an
 * IllegalStateException. The child lookups filter direct children by exact tag name.
 */
package com.taobao.hotcode2.common;

import com.taobao.hotcode2.third.party.lib.nanoxml.XMLElement;
import com.taobao.hotcode2.third.party.lib.nanoxml.XMLParseException;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.input.BOMInputStream;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.lang.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class XmlUtil {

    /**
     * The stream is decoded as UTF-8 after BOMInputStream drops any leading byte order mark, so a
     * file saved with a BOM still parses. The stream is not closed here; closing it stays with the
     * caller.
     */
    public static XMLElement toXmlElement(InputStream is) throws XMLParseException, IOException {
        XMLElement element = new XMLElement(true);
        BOMInputStream bis = new BOMInputStream(is);
        element.parseFromReader(new InputStreamReader(bis, Charset.forName("UTF-8")));
        return element;
    }

    public static String getContent(XMLElement element) {
        return StringUtils.trimToNull(element.getContent());
    }

    public static String getStringAttribute(XMLElement element, String name) {
        return StringUtils.trimToNull(element.getStringAttribute(name));
    }

    public static String getRequiredStringAttribute(XMLElement element, String name) {
        String attr = getStringAttribute(element, name);
        if (attr == null) {
            throw new IllegalStateException("Attribute '" + name + "' is required");
        }
        return attr;
    }

    /**
     * Falls back from the attribute to the element's text, so both <x name="v"/> and <x>v</x>
     * yield "v". The error names only the attribute even when both are missing.
     */
    public static String getRequiredStringAttributeOrContent(XMLElement element, String name) {
        String attr = getStringAttribute(element, name);
        if (attr == null) {
            attr = getContent(element);
        }
        if (attr == null) {
            throw new IllegalStateException("Attribute '" + name + "' is required");
        }
        return attr;
    }

    /**
     * Only direct children are searched, and the first match in document order wins; null means
     * there is no such child.
     */
    public static XMLElement getChildByName(XMLElement element, String name) {
        Vector<XMLElement> v = element.getChildren();
        for (XMLElement el : v) {
            if (name.equals(el.getName())) {
                return el;
            }
        }
        return null;
    }

    /**
     * Keeps document order and returns an empty array, not null, when nothing matches.
     */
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

    public static XMLElement[] getChildren(XMLElement element) {
        Vector<XMLElement> v = element.getChildren();
        return v.toArray(new XMLElement[v.size()]);
    }

}
