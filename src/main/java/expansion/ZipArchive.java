package expansion;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

/**
 * The entries of one or more zip archives (an expansion file and its patches) by name; an entry
 * of an archive added later replaces one of the same name.
 */
public class ZipArchive {

    public final Map<String, ZipEntry> entries = new HashMap<>();

    public ZipArchive(String path) throws IOException {
        addArchive(path);
    }

    public void addArchive(String path) throws IOException {
        ZipFile zip = new ZipFile(path);
        java.util.Enumeration<? extends java.util.zip.ZipEntry> all = zip.entries();
        while (all.hasMoreElements()) {
            java.util.zip.ZipEntry entry = all.nextElement();
            entries.put(entry.getName(), new ZipEntry(zip, entry));
        }
    }

    /** The entry's content, or null when no archive holds it. */
    public InputStream openStream(String name) throws IOException {
        ZipEntry entry = entries.get(name);
        return entry == null ? null : entry.zip.getInputStream(entry.entry);
    }

    public static class ZipEntry {
        final ZipFile zip;
        final java.util.zip.ZipEntry entry;

        ZipEntry(ZipFile zip, java.util.zip.ZipEntry entry) {
            this.zip = zip;
            this.entry = entry;
        }

        /** The entry's content as a file of its own, for readers that need a descriptor. */
        public ParcelFileDescriptor open() throws IOException {
            File copy = File.createTempFile("obb", null);
            copy.deleteOnExit();
            try {
                try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(copy)) {
                    in.transferTo(out);
                }
                return ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY);
            } finally {
                // The open descriptor stays readable once the file's name is removed.
                copy.delete();
            }
        }
    }
}
