// Stand-in for CloudEngine's class of this name, only the members the agent patches or tests call.
package com.alipay.cloudengine.synthetic.library.internal;

import java.io.File;

public class LegacyContextBundleCreator {
    /**
     * Stands for the bundle manifest and its package headers.
     */
    public static class Manifest {
        public Manifest getBundleSymbolicName() { return this; }
        public String getSymbolicName() { return "ce-kernel-synthetic-library"; }
        public Manifest getExportPackage() { return this; }
        public Manifest getImportPackage() { return this; }
        public void addExportedPackage(String name) { }
        public void addImportedPackage(String name) { }
    }

    void addExportPackages(Manifest manifest) {
    }

    void addAllJars(File file) {
    }
}
