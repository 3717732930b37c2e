package lib3c.files.compressed;

import android.util.Log;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Date;

import org.xeustechnologies.jtar.TarEntry;
import org.xeustechnologies.jtar.TarHeader;

/**
 * <p>A class to hold a TAR entry. This class wraps the TAR entry class of the
 * JTar library, and adds itself support for file entries as well. It also
 * adds sorting capability.</p>
 */
public class at_tar_entry implements at_compressed_entry, Comparable<at_tar_entry> {
    /**
     * entry is null for entries built by name, such as synthesized parent directories, until
     * createEntry() fills it.
     */
    private TarEntry entry = null;
    private String name = null;

    /**
     * <p>Create an instance from a TAR entry to be contain inside an
     * at_tar_file instance.</p>
     * @param ze the TAR entry
     */
    at_tar_entry(TarEntry ze) {
        entry = ze;
        if (entry != null) {
            name = entry.getName();
        }
    }

    /**
     * <p>Create an empty instance for a new entry of the given name. To have
     * this entry to become instantiated and ready to be written to the file,
     * you must call createEntry() to create the file entry.</p>
     * @param name the name of the new entry
     */
    public at_tar_entry(String name) {
        this.name = name;
    }

    /**
     * <p>Instantiate the file entry, ready to be written.</p>
     * @param directory true create a directory, false to create a file
     * @param size the size of the entry to create: ignored for a directory
     * @return the instantiated tar entry.
     */
    public TarEntry createEntry(boolean directory, long size) {
        try {
            // The no-argument TarEntry constructor is not public, so it is reached by reflection;
            // on failure the error is logged and the previous entry, possibly null, is returned.
            Constructor<TarEntry> cr = TarEntry.class.getDeclaredConstructor();
            cr.setAccessible(true);
            entry = cr.newInstance();

            // Clean up / and \
            String tmp = name.replace(File.separatorChar, '/');
            // TAR names are relative with forward slashes, e.g. "\\data\\x" on a backslash
            // platform becomes "data/x".
            if (tmp.startsWith("/")) tmp = tmp.substring(1);

            TarHeader header = entry.getHeader();
            header.linkName = new StringBuffer();
            header.name = new StringBuffer(tmp);

            if (directory) {
                // The mode values are octal: 040755 is a directory with rwxr-xr-x, and 0100644 is
                // a regular file with rw-r--r--.
                header.mode = 040755;
                header.linkFlag = TarHeader.LF_DIR;
                // Directory names must end in '/'. An empty name throws here and is caught below.
                if (header.name.charAt(header.name.length() - 1) != '/') {
                    header.name.append("/");
                }
                // directory size is zero
                header.size = 0L;
            } else {
                header.size = size;
                header.mode = 0100644;
                header.linkFlag = TarHeader.LF_NORMAL;
            }

            // TAR stores the modification time in seconds, not milliseconds.
            header.modTime = new Date().getTime() / 1000L;
            header.checkSum = 0;
            header.devMinor = 0;
            header.devMajor = 0;
        }
        catch (Exception e) {
            Log.e("3c.files", "Failed to create entry for " + name, e);
        }
        return entry;
    }

    /**
     * <p>For internal use only by the JTar library</p>
     * @return the internal TAR entry.
     */
    public TarEntry getEntry() {
        return entry;
    }

    /**
     * <p>Get the file mode of this tar entry if created</p>
     * @return a string representing the file mode of this tar entry
     */
    public String getMode() {
        if (entry != null) {
            String mode = Integer.toOctalString(entry.getHeader().mode);
            // The octal mode is left-padded to at least 3 characters; a full mode such as 100644
            // is returned with its type bits.
            return String.format("%1$3s", mode);
        }
        return "660";
    }

    @Override
    public long getTime() {
        if (entry != null) {
            return entry.getModTime().getTime();
        }
        return 0;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isDirectory() {
        if (entry != null) {
            return entry.isDirectory();
        } else if (name != null) {
            // Without a header, a trailing '/' is what marks a directory.
            return name.endsWith("/");
        }
        return false;
    }

    @Override
    public long getSize() {
        if (entry != null) {
            return entry.getSize();
        }
        return 0;
    }

    @Override
    public int compareTo(at_tar_entry o) {
        if (o != null) {
            // Both entries must have a TarEntry, or this throws.
            return entry.getName().compareTo(o.entry.getName());
        }
        return -1;
    }
}
