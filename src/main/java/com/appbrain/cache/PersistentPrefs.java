/*
 * Keeps preference values in two in-memory maps, one for strings and one for numbers, behind a
 * SharedPreferences.Editor, and saves them to a file under the app's files directory. One instance
 * exists per file name; on first use it loads the file or, if none exists, imports a matching
 * legacy shared_prefs XML once. Each apply or commit bumps a change counter and, at most once per
 * 100 ms, queues the writer on the background pool. The writer snapshots both maps under the
 * instance lock, writes them to a temporary file and renames it over the target, recording the
 * counter value it saved so later runs with nothing new return early.
 */
package com.appbrain.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.appbrain.proto.ProtoReader;
import com.appbrain.proto.ProtoWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A store that mirrors SharedPreferences and writes its contents to a file some time after each change.
 */
public final class PersistentPrefs {
    /**
     * Every read and edit of strings and longs holds the instance lock, and the writer copies them
     * under it too.
     */
    private final Map strings = new HashMap();
    /**
     * Holds ints, longs, booleans as 1 or 0 and float bit patterns, all as Long.
     */
    private final Map longs = new HashMap();

    private final File file;
    /**
     * True while a delayed write is pending, so edits in that window share one write.
     */
    final AtomicBoolean scheduled = new AtomicBoolean();
    /**
     * Counts applies; the writer saves up to the value it reads.
     */
    private final AtomicInteger pendingWrites = new AtomicInteger(0);
    /**
     * Highest counter value saved; starting at -1 lets the first write proceed.
     */
    private final AtomicInteger writtenVersion = new AtomicInteger(-1);

    Runnable writer = new Runnable() {
        public final void run() {
            try {
                // Locking writtenVersion keeps two writer runs on the pool from writing the
                // temporary file at once.
                synchronized (writtenVersion) {
                    // The counter is read before the maps are copied, so any apply counted here is
                    // in the snapshot; one that lands afterwards raises the counter and gets its
                    // own write.
                    int versionToWrite = pendingWrites.get();
                    if (versionToWrite <= writtenVersion.get()) {
                        // Already written.
                        return;
                    }
                    // Writing to a .tmp file and then renaming it means a failure mid-write leaves
                    // the previous file intact.
                    File tempFile = new File(file.getPath() + ".tmp");
                    OutputStream stream = new BufferedOutputStream(new FileOutputStream(tempFile), 32 * 1024);
                    try {
                    ProtoWriter buf = ProtoWriter.newInstance(stream);

                    Map stringsCopy;
                    Map longsCopy;
                    synchronized (PersistentPrefs.this) {
                        stringsCopy = new HashMap(strings);
                        longsCopy = new HashMap(longs);
                    }

                    // Write strings
                    for (Iterator it = stringsCopy.entrySet().iterator(); it.hasNext();) {
                        Entry entry = (Entry) it.next();
                        buf.writeString((String) entry.getKey());
                        buf.writeString((String) entry.getValue());
                    }
                    // load reads pairs until this marker, so it separates the string section from
                    // the long section.
                    buf.writeString("~~%%!!");
                    // Write longs
                    for (Iterator it = longsCopy.entrySet().iterator(); it.hasNext();) {
                        Entry entry = (Entry) it.next();
                        buf.writeString((String) entry.getKey());
                        buf.writeLong(((Long) entry.getValue()).longValue());
                    }
                    buf.writeString("~~%%!!");
                    buf.flush();
                    } finally {
                        stream.close();
                    }
                    // If the rename fails, the target is deleted and the rename retried;
                    // writtenVersion advances only when a rename succeeds, so a later run tries
                    // again.
                    if (!tempFile.renameTo(file)) {
                        new IllegalStateException("rename " + tempFile + " to " + file + " failed.");
                        file.delete();
                        if (tempFile.renameTo(file)) {
                            writtenVersion.set(versionToWrite);
                            new IllegalStateException("rename succeeded after deleting target file");
                        } else {
                            new IllegalStateException("rename still failed after deleting target file");
                        }
                    } else {
                        writtenVersion.set(versionToWrite);
                    }
                }
            } catch (Exception e) {
                new IllegalStateException("Couldn't write to " + file, e);
            }
        }
    };

    private static final HashMap instances = new HashMap();

    /**
     * The static map under its own lock gives one instance per file name, so all callers share the
     * same maps and write schedule.
     */
    public static PersistentPrefs getInstance(String filename, Context context) {
        synchronized (instances) {
            PersistentPrefs prefs = (PersistentPrefs) instances.get(filename);
            if (prefs == null) {
                File dir = new File(context.getFilesDir(), "ab");
                dir.mkdirs();
                File file = new File(dir, filename + ".dat");
                prefs = new PersistentPrefs(file);
                if (file.exists()) {
                    // Not first access, load file now.
                    prefs.load();
                } else {
                    // See if we are in the old shared_prefs system, and if so,
                    // perform a one-time import of them.
                    File oldFile =
                            new File(context.getFilesDir().getParent() + File.separator + "shared_prefs" + File.separator
                                    + filename + ".xml");
                    // Importing only when no .dat file exists makes the migration happen once; the
                    // commit inside importPrefs writes the .dat file.
                    if (oldFile.exists()) {
                        prefs.importPrefs(context.getSharedPreferences(filename, Context.MODE_PRIVATE));
                    }
                }
                instances.put(filename, prefs);
            }
            return prefs;
        }
    }

    private void importPrefs(SharedPreferences prefs) {
        synchronized (this) {
            for (Iterator it = prefs.getAll().entrySet().iterator(); it.hasNext();) {
                Entry entry = (Entry) it.next();
                Object value = entry.getValue();
                if (value instanceof String) {
                    strings.put(entry.getKey(), (String) value);
                } else if (value instanceof Integer) {
                    // Integers, longs and booleans all land in longs, with true as 1 and false as
                    // 0; other types such as floats or string sets are not imported.
                    longs.put(entry.getKey(), (long) ((Integer) value).intValue());
                } else if (value instanceof Long) {
                    longs.put(entry.getKey(), ((Long) value).longValue());
                } else if (value instanceof Boolean) {
                    longs.put(entry.getKey(), (long) (((Boolean) value).booleanValue() ? 1 : 0));
                } else {
                    new IllegalStateException("Unhandled value type: " + " " + (String) entry.getKey() + " " + value
                            + " " + value.getClass());
                }
            }
            // Committing schedules a write so the imported values reach the new file.
            edit().commit();
        }
    }

    private PersistentPrefs(File file) {
        this.file = file;
    }

    private void load() {
        try {
            // Read the file
            InputStream stream = new BufferedInputStream(new FileInputStream(file), 32 * 1024);
            try {
            ProtoReader buf = ProtoReader.newInstance(stream);
            String key;
            // Entries read before a failure stay in the maps, since the exception is caught
            // outside this block; each section ends at the marker.
            synchronized (this) {
                // Read strings
                while (!"~~%%!!".equals(key = buf.readString())) {
                    String value = buf.readString();
                    strings.put(key, value);
                }
                // Read longs
                while (!"~~%%!!".equals(key = buf.readString())) {
                    long value = buf.readLong();
                    longs.put(key, value);
                }
            }
            } finally {
                stream.close();
            }
        } catch (Exception e) {
            new IllegalStateException("Error reading from " + file, e);
        }
    }

    public synchronized int getInt(String key, int defValue) {
        Long value = (Long) longs.get(key);
        // Values stored as long are truncated to int here; a stored 4294967297 reads back as 1.
        return value == null ? defValue : value.intValue();
    }

    public synchronized long getLong(String key, long defValue) {
        Long value = (Long) longs.get(key);
        return value == null ? defValue : value.longValue();
    }

    public synchronized String getString(String key, String defValue) {
        String value = (String) strings.get(key);
        return value == null ? defValue : value;
    }

    public SharedPreferences.Editor edit() {
        return new SharedPreferences.Editor() {
            public final SharedPreferences.Editor remove(String key) {
                synchronized (PersistentPrefs.this) {
                    strings.remove(key);
                    longs.remove(key);
                    return this;
                }
            }

            public final SharedPreferences.Editor putString(String key, String value) {
                synchronized (PersistentPrefs.this) {
                    strings.put(key, value);
                    return this;
                }
            }

            public final SharedPreferences.Editor putStringSet(String arg0, Set arg1) {
                // String sets cannot be stored in either map.
                throw new UnsupportedOperationException();
            }

            public final SharedPreferences.Editor putLong(String key, long value) {
                synchronized (PersistentPrefs.this) {
                    longs.put(key, value);
                    return this;
                }
            }

            public final SharedPreferences.Editor putInt(String key, int value) {
                synchronized (PersistentPrefs.this) {
                    longs.put(key, (long) value);
                    return this;
                }
            }

            public final SharedPreferences.Editor putFloat(String key, float value) {
                synchronized (PersistentPrefs.this) {
                    // Floats are kept as their int bit pattern widened to long; for example 1.0f
                    // is stored as 1065353216.
                    longs.put(key, (long) Float.floatToIntBits(value));
                    return this;
                }
            }

            public final SharedPreferences.Editor putBoolean(String key, boolean value) {
                synchronized (PersistentPrefs.this) {
                    longs.put(key, value ? 1L : 0L);
                    return this;
                }
            }

            public final SharedPreferences.Editor clear() {
                synchronized (PersistentPrefs.this) {
                    strings.clear();
                    longs.clear();
                    return this;
                }
            }

            public final boolean commit() {
                // commit does not write synchronously; it schedules the same delayed write as
                // apply and always returns true.
                apply();
                return true;
            }

            public final void apply() {
                pendingWrites.incrementAndGet();
                if (scheduled.compareAndSet(false, true)) {
                    // Clearing scheduled before queuing the writer lets an apply that arrives
                    // during the write schedule another one.
                    Scheduler.runDelayed(new Runnable() {
                        public final void run() {
                            scheduled.set(false);
                            BackgroundTask.execute2(writer);
                        }
                    }, 100);
                }
            }
        };
    }
}
