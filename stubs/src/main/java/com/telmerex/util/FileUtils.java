/* Stand-in for the maker's util library: only the members this project calls. */
package com.telmerex.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * UTF-8 file helpers.
 */
public final class FileUtils {

    private FileUtils() {
    }

    public static void writeFile(File file, String content) throws IOException {
        Files.write(file.toPath(), (content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
    }

    public static String readFile(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * @return true when the file no longer exists
     */
    public static boolean removeFile(File file) {
        return file == null || !file.exists() || file.delete();
    }

    /**
     * Deletes the folder with everything in it.
     *
     * @return true when the folder no longer exists
     */
    public static boolean removeFolder(File folder) {
        if (folder == null || !folder.exists()) {
            return true;
        }
        File[] entries = folder.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                if (entry.isDirectory()) {
                    removeFolder(entry);
                } else {
                    entry.delete();
                }
            }
        }
        return folder.delete();
    }
}
