package com.taobao.hotcode2.common;

import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.input.BOMInputStream;
import com.taobao.hotcode2.third.party.lib.org.apache.commons.lang.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import nanoxml.XMLElement;
import nanoxml.XMLParseException;

public class XmlUtil {

    /**
     * Drops a leading BOM and always decodes as UTF-8, whatever encoding the XML declares.
     */
    public static XMLElement toXmlElement(InputStream is) throws XMLParseException, IOException {
        XMLElement element = new XMLElement(true);
        BOMInputStream bis = new BOMInputStream(is);
        element.parseFromReader(new InputStreamReader(bis, Charset.forName("UTF-8")));
        return element;
    }

    /**
     * A blank or whitespace-only attribute comes back as null, just like a missing one.
     */
    public static String getStringAttribute(XMLElement element, String name) {
        String attr = element.getStringAttribute(name);
        return StringUtils.trimToNull(attr);
    }

    /**
     * Looks only at direct children and returns the first match, or null when none match.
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
     * Returns direct children in document order, or an empty array when none match.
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
}
