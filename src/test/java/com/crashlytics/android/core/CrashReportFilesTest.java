/*
 * Tests the crash-report file helpers. Utils.capFileCount deletes files in a folder down to a
 * limit and keeps the ones that sort last under the given comparator. InvalidSessionReport wraps a
 * set of report files under a session id. ManifestUnityVersionProvider reads a version string from
 * a package's manifest meta-data. A TemporaryFolder gives each test an empty directory, and
 * Robolectric's package-manager shadow installs a fake package.
 */
package com.crashlytics.android.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashReportFilesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Orders files by name, so "1.cls" comes before "5.cls"; capFileCount deletes the files that
     * come first in this order.
     */
    private static final Comparator<File> BY_NAME = (a, b) -> a.getName().compareTo(b.getName());

    /**
     * Creates each named file, empty, in the temporary folder and returns the files in argument
     * order.
     */
    private File[] files(String... names) throws IOException {
        File[] files = new File[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = folder.newFile(names[i]);
        }
        return files;
    }

    /**
     * File.list gives no fixed order, so the names are sorted before they are compared.
     */
    private String[] sortedNames() {
        String[] names = folder.getRoot().list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void k5_trimsFolderWrapsReportAndReadsUnityVersion() throws Exception {
        files("1.cls", "2.cls", "3.cls", "4.cls", "5.cls");
        // Five files with a cap of 3: "1.cls" and "2.cls" are deleted because they sort first, and
        // the call returns 3.
        assertEquals(3, Utils.capFileCount(folder.getRoot(), 3, BY_NAME));
        assertArrayEquals(new String[] {"3.cls", "4.cls", "5.cls"}, sortedNames());

        File[] report = folder.getRoot().listFiles();
        Arrays.sort(report, BY_NAME);
        // The wrapper takes its file name from the first file in the array, which is "3.cls" after
        // sorting.
        Report wrapped = new InvalidSessionReport("session-1", report);
        assertEquals("3.cls", wrapped.getFileName());
        assertEquals("session-1", wrapped.getIdentifier());
        assertEquals(Report.Type.JAVA, wrapped.getType());
        assertEquals(ReportUploader.HEADER_INVALID_CLS_FILE, wrapped.getCustomHeaders());
        // remove deletes every wrapped file, leaving the folder empty.
        wrapped.remove();
        assertEquals(0, folder.getRoot().list().length);

        PackageInfo unity = new PackageInfo();
        unity.packageName = "com.example.unity";
        unity.applicationInfo = new ApplicationInfo();
        unity.applicationInfo.packageName = unity.packageName;
        unity.applicationInfo.metaData = new Bundle();
        // The version is stored in the application meta-data under this key, and the provider
        // returns the string as stored.
        unity.applicationInfo.metaData.putString("io.fabric.unity.crashlytics.version", "2019.4");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(unity);
        assertEquals("2019.4", new ManifestUnityVersionProvider(RuntimeEnvironment.getApplication(), "com.example.unity").getUnityVersion());
    }

    @Test
    public void trimCountsOnlyFilteredFilesAndMissingFolderGivesZero() throws Exception {
        files("a.cls", "b.cls", "c.cls", "keep.txt");
        // Only names ending in ".cls" count toward the cap of 1. "a.cls" and "b.cls" are deleted,
        // "c.cls" stays, and "keep.txt" is not touched even though it is in the folder.
        assertEquals(1, Utils.capFileCount(folder.getRoot(), (d, n) -> n.endsWith(".cls"), 1, BY_NAME));
        assertArrayEquals(new String[] {"c.cls", "keep.txt"}, sortedNames());
        // A folder that does not exist gives 0 and no exception.
        assertEquals(0, Utils.capFileCount(new File(folder.getRoot(), "none"), 1, BY_NAME));
    }

    @Test
    public void unityVersionIsNullForUnknownPackageOrMissingEntry() {
        // An unknown package and a package without the meta-data key both give null rather than an
        // error.
        assertNull(new ManifestUnityVersionProvider(RuntimeEnvironment.getApplication(), "com.example.absent").getUnityVersion());
        assertNull(new ManifestUnityVersionProvider(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getPackageName()).getUnityVersion());
    }
}
