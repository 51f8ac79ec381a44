/*
 * Stand-in for the Siemens handset file API, which no registry serves: only the members the
 * reader calls, doing real file work on this machine. A path "N:/folder/name" is sub-folder N of
 * the folder named by the system property phone.root ("phone" in the working folder when unset).
 * As on the phone, names match whatever their case, and open creates a missing file and folders.
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class File {

    private final Map<Integer, RandomAccessFile> openFiles = new HashMap<Integer, RandomAccessFile>();
    private int lastDescriptor = 0;

    /** Opens the file, creating it and its folders if missing; -1 when it can't be opened. */
    public int open(String fileName) throws IOException {
        java.io.File f = resolve(fileName);
        if (f.isDirectory() || !(f.getParentFile().isDirectory() || f.getParentFile().mkdirs()))
            return -1;
        openFiles.put(++lastDescriptor, new RandomAccessFile(f, "rw"));
        return lastDescriptor;
    }

    public int close(int fd) throws IOException {
        file(fd).close();
        openFiles.remove(fd);
        return 0;
    }

    public int length(int fd) throws IOException {
        return (int) file(fd).length();
    }

    public int seek(int fd, int position) throws IOException {
        file(fd).seek(position);
        return position;
    }

    /** The count read, 0 at the end of the file. */
    public int read(int fd, byte[] buf, int offset, int count) throws IOException {
        return Math.max(0, file(fd).read(buf, offset, count));
    }

    public int write(int fd, byte[] buf, int offset, int count) throws IOException {
        file(fd).write(buf, offset, count);
        return count;
    }

    public int delete(String fileName) throws IOException {
        java.io.File f = resolve(fileName);
        if (!f.isFile() || !f.delete())
            throw new IOException("Can't delete " + fileName);
        return 0;
    }

    /** 0 for a file or folder that is there, -1 for a missing one. */
    public static int exists(String fileName) {
        return resolve(fileName).exists() ? 0 : -1;
    }

    /** The names in a folder in alphabetical order, null for a missing one. */
    public String[] list(String folderName) throws IOException {
        String[] names = resolve(folderName).list();
        if (names != null)
            Arrays.sort(names);
        return names;
    }

    private RandomAccessFile file(int fd) throws IOException {
        RandomAccessFile f = openFiles.get(fd);
        if (f == null)
            throw new IOException("File " + fd + " is not open");
        return f;
    }

    private static java.io.File resolve(String path) {
        int colon = path.indexOf(':');
        if (colon < 1)
            throw new IllegalArgumentException("No drive in " + path);
        java.io.File f = new java.io.File(System.getProperty("phone.root", "phone"), path.substring(0, colon));
        for (String name : path.substring(colon + 1).split("/")) {
            if (name.length() == 0)
                continue;
            java.io.File next = new java.io.File(f, name);
            String[] names = f.list();
            for (int i = 0; !next.exists() && names != null && i < names.length; i++)
                if (names[i].equalsIgnoreCase(name))
                    next = new java.io.File(f, names[i]);
            f = next;
        }
        return f;
    }
}
