/*
 * Unpacks a zip archive into a folder while checking each entry's resolved path.
 */
package com.dravibex.iwop.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipTool {

    /**
     * Unpacks every entry of zip into outDir, creating it. An entry that would land outside
     * outDir fails the whole call.
     */
    public static boolean unzipFile(File zip, File outDir) throws IOException {
        // The trailing separator keeps a sibling folder with a longer name, like out2 next to out,
        // from passing the prefix test.
        String base = outDir.getCanonicalPath() + File.separator;
        try (ZipFile zipFile = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(outDir, entry.getName());
                // An entry such as "../x" resolves outside and throws; entries already written
                // stay on disk.
                if (!target.getCanonicalPath().startsWith(base)) {
                    throw new IOException("entry outside target dir: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    // The mkdirs results here and below are not checked; a failure shows up as an
                    // IOException when the file is opened.
                    target.mkdirs();
                    continue;
                }
                // Parents are created for each file, since an archive need not hold its directory
                // entries or list them first.
                target.getParentFile().mkdirs();
                try (InputStream in = zipFile.getInputStream(entry);
                     OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                }
            }
        }
        // Reached only when every entry succeeded; failures throw instead of returning false.
        return true;
    }
}
