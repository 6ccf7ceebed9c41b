/*
 * Declares a scanner that exposes a base URL, a path, a URL, an input stream and a scan call.
 */
package com.taobao.hotcode2.antx.util.scanner;

import java.io.InputStream;
import java.net.URL;

public interface Scanner {

    URL getBaseURL();


    String getPath();


    URL getURL();


    InputStream getInputStream();


    void scan();


}
