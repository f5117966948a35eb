package com.obbevia.bytecode;

import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.ow2.asmdex.ApplicationReader;
import org.ow2.asmdex.ApplicationVisitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApkFingerprint extends CompFingerprint {
    private static final Logger LOGGER = LoggerFactory.getLogger(ApkFingerprint.class.getName());
    /**
     * Reads the bytecode of every .dex file inside the APK and fills the class map
     * with a ClassFingerprint for each class found
     */
    @Override
    public void read(InputStream is) throws IOException {

        ZipInputStream apkStream = new ZipInputStream(is);

        // Each dex file is parsed on its own, but all of them fill the same class map. If a key
        // appears in more than one dex file, the last one visited wins, and HashMap iteration
        // order is unspecified.
        for(Map.Entry<ZipEntry, InputStream> entry : readEntries(apkStream).entrySet()) {
            // The reader and the visitor must be given the same api value.
            final int api = 262144;
            ApplicationReader entryAR = new ApplicationReader(api, entry.getValue());
            ApplicationVisitor av = new ApkApplicationVisitor(api, this.getClassMap());
            entryAR.accept(av, 0);
        }
    }

    /**
     * Reads the entries from the ZipInputStream and keeps the contents of every
     * .dex file found inside the apk
     *
     * @param  zis The ZipInputStream of the APK file
     * @throws IOException if unexpected IOException occurs while reading the APK file
     * @return A Map of ZipEntries to their InputStreams
     */

    private Map<ZipEntry, InputStream> readEntries(ZipInputStream zis) throws IOException {
        final Map<ZipEntry, InputStream> map = Maps.newHashMap();
        ZipEntry zipEntry;
        while ((zipEntry = zis.getNextEntry()) != null) {
            // The suffix match ignores case, so "classes2.DEX" is read too. Directories are
            // skipped even if their name ends in ".dex".
            if (!(zipEntry.isDirectory()) && zipEntry.getName().toLowerCase().endsWith(".dex")) {

                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                int read;

                // read() returns -1 at the end of the current entry, not the whole archive. The
                // whole dex file is buffered in memory, one byte per call.
                while ((read = zis.read()) != -1) {
                    baos.write(read);
                }

                zis.closeEntry();

                //adding their data to the map
                ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());

                // Entries are keyed by their ZipEntry, so two entries with the same name are kept
                // separately.
                map.put(zipEntry, bais);

            } else {
                //entry is a directory or not a dex file, so discarding it
                zis.closeEntry();
            }
        }

        return map;
    }
}
