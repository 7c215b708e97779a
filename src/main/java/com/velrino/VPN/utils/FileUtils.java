/*
 * Picks the most recently modified existing file from an array, skipping null entries and files
 * that do not exist. It returns null for a null or empty array or when no entry exists, while a
 * single-element array is returned as is without an existence check.
 */
package com.velrino.VPN.utils;

import java.io.File;

public abstract class FileUtils {
    public static File newestFile(File[] candidates) {
        if (candidates == null || candidates.length == 0) {
            return null;
        } else if (candidates.length == 1) {
            return candidates[0];
        }
        int i = 0;
        File first = candidates[0];
        // Advances to the first existing entry to start the comparison from.
        while(i < candidates.length - 1 && (first == null || !first.exists())) {
            first = candidates[++i];
        }
        if (first == null || !first.exists()) {
            return null;
        }
        File newestFile = first;
        for (File next : candidates) {
            if (next == null) {
                continue;
            }
            try {
                // Only a strictly newer file replaces the current one, so among equal times the
                // earliest in the array wins; an IllegalArgumentException skips that file.
                if (next.exists() && org.apache.commons.io.FileUtils.isFileNewer(next, newestFile)) {
                    newestFile = next;
                }
            } catch (IllegalArgumentException e) {
            }
        }
        return newestFile;
    }
}
