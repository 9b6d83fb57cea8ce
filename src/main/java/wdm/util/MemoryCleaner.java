/*
 * Frees memory on a timer: it drops stale caches in MonitoringSession, requests a JVM garbage
 * collection, then asks the OS or native allocator to release memory in a way suited to each
 * platform. One scheduler thread runs clean, and start arms it only once.
 */
package wdm.util;

import com.sun.jna.NativeLibrary;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import wdm.monitoring.MonitoringSession;

public class MemoryCleaner {
    /**
     * A daemon thread at minimum priority does not keep the JVM alive and yields to other work.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "WDM-MemoryCleaner");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });
    
    private static boolean initialized = false;
    
    /**
     * The synchronized flag makes repeated calls schedule the task only once.
     */
    public static synchronized void start() {
        if (initialized) return;
        initialized = true;
        
        // The first run comes 30 seconds after start, and each later run 60 seconds after the
        // previous one ends, so runs never overlap.
        scheduler.scheduleWithFixedDelay(() -> {
            try {
                // Catching everything keeps the schedule alive, because an exception escaping a
                // periodic task stops all its later runs.
                clean();
            } catch (Throwable ignored) {}
        }, 30, 60, TimeUnit.SECONDS);
    }
    
    public static void clean() {
        try {
            // Stale caches are dropped before System.gc so their objects can be collected in the
            // same pass.
            MonitoringSession.cleanupStaleCaches();
            
            System.gc();
            
            // Ask the native allocator to hand freed memory back to the OS
            if (Platform.isLinux()) {
                try {
                    NativeLibrary libc = NativeLibrary.getInstance("c");
                    libc.getFunction("malloc_trim").invokeInt(new Object[]{0});
                } catch (Throwable ignored) {}
            } else if (Platform.isWindows()) {
                try {
                    WinNT.HANDLE handle = Kernel32.INSTANCE.GetCurrentProcess();
                    // -1, -1 trims the process working set
                    NativeLibrary kernel32 = NativeLibrary.getInstance("kernel32");
                    kernel32.getFunction("SetProcessWorkingSetSize").invokeInt(new Object[]{handle, -1, -1});
                } catch (Throwable ignored) {}
            } else if (Platform.isMac()) {
                try {
                    // If the System library or its function cannot be loaded, the catch below
                    // retries through libc.
                    NativeLibrary libc = NativeLibrary.getInstance("System");
                    libc.getFunction("malloc_zone_pressure_relief").invokeVoid(new Object[]{null, 0L});
                } catch (Throwable ignored) {
                    try {
                        NativeLibrary libc = NativeLibrary.getInstance("c");
                        libc.getFunction("malloc_zone_pressure_relief").invokeVoid(new Object[]{null, 0L});
                    } catch (Throwable ignored2) {}
                }
            }
        } catch (Throwable t) {
            // Native trimming failures are swallowed silently above, so only errors from cache
            // cleanup or GC are logged.
            Logger.log(t);
        }
    }
}
