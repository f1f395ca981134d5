/*
 * Deletes files from a directory until at most filesMax remain, removing them in the order the
 * given comparator sorts them; the two-argument form uses a filter that accepts every name.
 */
package com.crashlytics.android.core;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

final class Utils {
    private static final FilenameFilter ALL_FILES_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File file, String filename) {
            return true;
        }
    };

    static int capFileCount(File directoryPath, int filesMax, Comparator<File> fileComparator) {
        return capFileCount(directoryPath, ALL_FILES_FILTER, filesMax, fileComparator);
    }

    static int capFileCount(File directoryPath, FilenameFilter fileFilter, int filesMax, Comparator<File> fileComparator) {
        File[] candidateFiles = directoryPath.listFiles(fileFilter);

        if (candidateFiles == null) {
            // The directory is not valid.
            return 0;
        }
        int remainingFiles = candidateFiles.length;

        Arrays.sort(candidateFiles, fileComparator);

        // Deletes files in sorted order until at most filesMax remain.
        for (File file : candidateFiles) {
            // Example: with 7 files and filesMax 5, the first two files in sorted order are
            // deleted and 5 is returned.
            if (remainingFiles <= filesMax) {
                break;
            }
            file.delete();
            remainingFiles--;
        }

        return remainingFiles;
    }
}
