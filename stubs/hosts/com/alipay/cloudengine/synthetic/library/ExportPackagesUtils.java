// Stand-in for CloudEngine's class of this name, only the members the agent patches or tests call.
package com.alipay.cloudengine.synthetic.library;

public class ExportPackagesUtils {
    void internalFind(java.io.File file) {
    }
}
