// Stand-in for CloudEngine's class of this name, only the members the agent patches or tests call.
package com.alipay.cloudengine.launcher;

import com.alipay.cloudengine.launcher.parser.BundleEntry;

import java.util.ArrayList;
import java.util.List;

public class FrameworkBuilder {
    List<BundleEntry> bundleEntries = new ArrayList<BundleEntry>();

    void parseLauncherBundlesProperty() {
    }
}
