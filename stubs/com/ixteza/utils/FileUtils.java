// Stand-in for the ixteza platform: file name helpers.
package com.ixteza.utils;

import java.io.File;

public final class FileUtils {

    private FileUtils() {
    }

    /** Resolves a relative name against the base folder; null stays null. */
    public static String makeAbsolute(String fileName, String base) {
        if (fileName == null) {
            return null;
        }
        File file = new File(fileName);
        if (file.isAbsolute() || base == null) {
            return file.getPath();
        }
        return new File(base, fileName).getPath();
    }

    /** The folder part of a file name. */
    public static String stripPath(String fileName) {
        File parent = new File(fileName).getAbsoluteFile().getParentFile();
        return parent == null ? null : parent.getPath();
    }
}
