package com.taobao.hotcode2.integration.tomcat;

import com.taobao.hotcode2.third.party.lib.org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.util.Properties;

/**
 * Tells which Tomcat a class loader sees, from the server.info line Tomcat ships in
 * org/apache/catalina/util/ServerInfo.properties ("Apache Tomcat/7.0.109").
 */
public class TomcatVersionAware {

    /**
     * Tomcat8 stands for 8 and later (resources through WebResourceRoot).
     */
    public enum TomcatVersion {
        Tomcat5, Tomcat6, Tomcat7, Tomcat8
    }

    /**
     * Null when the loader holds no readable server info.
     */
    public static TomcatVersion getTomcatVersion(ClassLoader loader) {
        InputStream in = null;
        try {
            in = loader.getResourceAsStream("org/apache/catalina/util/ServerInfo.properties");
            Properties properties = new Properties();
            properties.load(in);
            String info = properties.getProperty("server.info");
            // The text after the first '/' up to the first dot is the major: "Apache
            // Tomcat/7.0.109" gives "7". Without a '/', indexOf is -1 and the whole value is
            // parsed. A null stream, a missing key or a non-numeric major throws and yields null.
            int major = Integer.parseInt(info.substring(info.indexOf('/') + 1).split("\\.")[0]);
            if (major <= 5) {
                return TomcatVersion.Tomcat5;
            } else if (major == 6) {
                return TomcatVersion.Tomcat6;
            } else if (major == 7) {
                return TomcatVersion.Tomcat7;
            }
            // Any major above 7, such as 9 or 10, maps here.
            return TomcatVersion.Tomcat8;
        } catch (Exception e) {
            return null;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }
}
