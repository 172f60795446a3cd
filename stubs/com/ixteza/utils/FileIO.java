// Stand-in for the ixteza platform: folder creation, copying and deletion.
package com.ixteza.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FileIO {

    private FileIO() {
    }

    public static void createDir(String dir) {
        if (dir != null) {
            new File(dir).mkdirs();
        }
    }

    /** Copies the source folder's content into the target folder. */
    public static void copyDirectory(String source, String target, boolean overwrite)
        throws IOException {
        File from = new File(source);
        File[] children = from.listFiles();
        if (children == null) {
            throw new IOException("Not a readable directory: " + source);
        }
        new File(target).mkdirs();
        for (File child : children) {
            File to = new File(target, child.getName());
            if (child.isDirectory()) {
                copyDirectory(child.getPath(), to.getPath(), overwrite);
            } else if (overwrite) {
                Files.copy(child.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else if (!to.exists()) {
                Files.copy(child.toPath(), to.toPath());
            }
        }
    }

    public static void recursiveDelete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                recursiveDelete(child);
            }
        }
        file.delete();
    }
}
