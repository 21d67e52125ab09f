/*
 * Maps module names to folders under the app's files directory, and splits a file URL inside that
 * folder into the module name and the next path segment.
 */
package com.ixdelin.mobile.module.common.utils;

import com.ixdelin.mobile.module.common.CommonModule;

import java.io.File;

public class ModuleFileUtils {

    private static String getModulesRoot() {
        // Needs CommonModule's context to be set, which is why the test sets it before calling
        // getModuleDir.
        return new File(CommonModule.getInstance().getContext().getFilesDir(), "modules").getPath();
    }

    public static String getModuleDir(String module) {
        return getModulesRoot() + "/" + module;
    }

    public static String[] parsePath(String fileUrl) {
        String root = "file://" + getModulesRoot() + "/";
        if (!fileUrl.startsWith(root)) {
            return new String[]{"", ""};
        }
        String[] parts = fileUrl.substring(root.length()).split("/");
        return new String[]{parts[0], parts.length > 1 ? parts[1] : ""};
    }
}
