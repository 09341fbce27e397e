/*
 * Stores serialized objects as files named by the key's hash code in one directory, each holding
 * the key, the write time in milliseconds and the value. put, get and remove are queued on a
 * single worker thread, so they run in submission order and a get queued after a successful put
 * sees its file. Reads compare the stored key with the requested one, treat a mismatch, a read
 * error or an entry older than maxAgeDays as a miss, and pass null to the callback. About every
 * ten puts the oldest files are deleted until the size and count limits hold.
 */
package com.appbrain.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Cache for binary blobs.
 */
public final class DiskCache {

    private File dir;
    private int maxBytes;
    private int maxFiles;
    private int maxAgeDays;
    private int pendingWrites;
    private ExecutorService executor;

    /**
     * One worker thread runs every put, get and remove in order, so pendingWrites needs no lock.
     */
    public DiskCache(File dir, int maxBytes, int maxFiles, int maxAgeDays) {
        this.dir = dir;
        dir.mkdirs();
        this.maxBytes = maxBytes;
        this.maxFiles = maxFiles;
        this.maxAgeDays = maxAgeDays;
        this.executor = java.util.concurrent.Executors.newSingleThreadExecutor();
    }

    public final int getMaxBytes() {
        return maxBytes;
    }

    public final String getFileName(Object key) {
        // Different keys with equal hash codes share one file; get detects this by comparing the
        // stored key.
        return new File(dir, ""+key.hashCode()).getAbsolutePath();
    }

    public final void put(final Object key, final Object value) {
        executor.execute(new Runnable() {
            public final void run() {
                // Write new value
                try {
                    String filename = getFileName(key);
                    ObjectOutputStream out = new ObjectOutputStream(
                            new FileOutputStream(filename));
                    try {
                        out.writeObject(key);
                        out.writeLong(System.currentTimeMillis());
                        out.writeObject(value);
                    } finally {
                        out.close();
                    }
                } catch (Exception e) {
                }

                // Every ten writes, delete the oldest files until the total size and the number of files
                // no longer exceed the limits
                pendingWrites--;
                // pendingWrites starts at 0, so the first put trims at once and then every tenth
                // put after it does.
                if (pendingWrites <= 0) {
                    pendingWrites = 10;
                    File[] files = dir.listFiles();
                    if (files != null) { // Not a directory
                        long size = 0;
                        final Map modificationTimes = new HashMap();
                        List fileList = new ArrayList(Arrays.asList(files));
                        for (Iterator it = fileList.iterator(); it.hasNext();) {
                            File f = (File) it.next();
                            size += f.length();
                            modificationTimes.put(f, Long.valueOf(f.lastModified()));
                        }
                        int numFiles = fileList.size();
                        // Times are read once into the map so the comparator sees fixed values
                        // while sorting, oldest first, and deletion starts with the oldest files.
                        Collections.sort(fileList, new Comparator() {
                            public final int compare(Object lhs, Object rhs) {
                                final File lhs1 = (File) lhs;
                                final File rhs1 = (File) rhs;
                                return ((Long) modificationTimes.get(lhs1)).compareTo(
                                        ((Long) modificationTimes.get(rhs1)));
                            }
                        });
                        for (int i = 0; i < numFiles; i++) {
                            // Deletion stops when the total is within maxBytes and, if maxFiles is
                            // positive, at most maxFiles - 10 files remain; for example with
                            // maxFiles 50 and 60 small files, the 20 oldest go and 40 remain.
                            if (size <= maxBytes && (maxFiles <= 0 || (numFiles - i) <= maxFiles - 10)) {
                                break;
                            }
                            File file = (File) fileList.get(i);
                            size -= file.length();
                            ((File) fileList.get(i)).delete();
                        }
                    }
                }

            }
        });
    }

    public final void get(final Object key, final Callback r) {
        executor.execute(new Runnable() {
            public final void run() {
                try {
                    String filename = getFileName(key);
                    ObjectInputStream in = new ObjectInputStream(
                            new FileInputStream(filename));
                    try {
                        Object oldKey = in.readObject();
                        // A file written for another key with the same hash code counts as a miss.
                        if (!oldKey.equals(key)) {
                            r.onResult(null);
                            return;
                        }
                        long putTime = in.readLong();
                        // The 24L factor makes the age arithmetic long, so a large maxAgeDays does
                        // not overflow int; 0 or less disables expiry.
                        if (maxAgeDays > 0 && putTime < System.currentTimeMillis() - maxAgeDays * 24L * 60 * 60 * 1000) {
                            // Expired, delete and propagate null
                            remove(key);
                            // The remove just called is queued behind this task on the same
                            // thread, so the file is deleted only after this read finishes and the
                            // stream closes.
                            r.onResult(null);
                            return;
                        }
                        Object value = in.readObject();
                        new StringBuilder("Diskcache hit saved ").append(new File(getFileName(key)).length())
                                .append(" bytes for ").append(key);
                        r.onResult(value);
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    // A missing file, a corrupt stream or a class that cannot be read all report a
                    // miss.
                    r.onResult(null);
                }
            }
        });

    }

    public final void remove(final Object key) {
        executor.execute(new Runnable() {
            public final void run() {
                try {
                    String filename = getFileName(key);
                    (new File(filename)).delete();
                } catch (Exception e) {
                }
            }
        });

    }
}
