package com.alipay.cloudengine.synthetic.library;

public class ExportPackagesUtils {
    void internalFind(java.io.File file) {
    }
}
