package com.alipay.cloudengine.launcher.parser;

public class BundleEntry {
    public java.net.URI getURI() {
        return null;
    }
}
