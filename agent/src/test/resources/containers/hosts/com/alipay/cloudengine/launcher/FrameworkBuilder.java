package com.alipay.cloudengine.launcher;

import com.alipay.cloudengine.launcher.parser.BundleEntry;

import java.util.ArrayList;
import java.util.List;

public class FrameworkBuilder {
    List<BundleEntry> bundleEntries = new ArrayList<BundleEntry>();

    void parseLauncherBundlesProperty() {
    }
}
