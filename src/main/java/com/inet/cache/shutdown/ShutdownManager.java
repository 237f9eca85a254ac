package com.inet.cache.shutdown;

import com.inet.logging.LogManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.SuppressFBWarnings;

/**
 * Provides access to a shutdown hook that calls the registered finalizers and deletes marked files.
 */
public class ShutdownManager {

    /**
     * Used as an identity set: only the keys matter and the values are always null. Adding the
     * same finalizer twice keeps one entry.
     */
    private static final Map<ShutdownFinalizer, Object> finalizers = new HashMap<>();

    private static final HashSet<String> pathsToDeleteOnShutdown = new HashSet<>();

    /**
     * Volatile so that other threads see the flag as soon as the hook thread sets it.
     */
    private static volatile boolean shutdownStarted;


    static {
        try {
            // Registered once, when the class is first loaded. Any files or finalizers added after
            // shutdown has begun may be missed.
            Runtime.getRuntime().addShutdownHook(new ShutdownHook());
        } catch (IllegalStateException e) {
            String message = e.getMessage();
            //this could be already in progress if the environment or app server shuts down in fast mode
            if (!"Shutdown in progress".equals(message)) {
                LogManager.getConfigLogger().error(e);
            }
        } catch (Throwable e) {
            LogManager.getConfigLogger().error(e);
        }
    }

    /**
     * add a {@link ShutdownFinalizer} to the execution chain of Shut down.
     *
     * @param finalizer a {@link ShutdownFinalizer} that should be added
     */
    public static void add(ShutdownFinalizer finalizer) {
        synchronized (finalizers) {
            finalizers.put(finalizer, null);
        }

    }

    /**
     * remove a {@link ShutdownFinalizer} from the execution chain of Shut down.
     *
     * @param finalizer a {@link ShutdownFinalizer} that should be removed
     */
    public static void remove(ShutdownFinalizer finalizer) {
        synchronized (finalizers) {
            finalizers.remove(finalizer);
        }
    }

    /**
     * Mark a file for later deletion at shutdown time of the JVM.
     *
     * @param file the <code>File</code> to delete on shutdown
     */
    public static void deleteOnShutdown(File file) {
        deleteOnShutdown(file.getPath());
    }

    /**
     * Mark a file for later deletion at shutdown time of the JVM.
     *
     * @param filePath the path of the file to delete on shutdown
     */
    public static void deleteOnShutdown(String filePath) {
        synchronized (pathsToDeleteOnShutdown) {
            pathsToDeleteOnShutdown.add(filePath);
        }
    }

    /**
     * Delete the given file immediately from the file system. The file will be removed from the internal list of files
     * to delete at shutdown as well.
     *
     * @param file the <code>File</code> to delete
     */
    public static void delete(File file) {
        synchronized (pathsToDeleteOnShutdown) {
            // Unmarked before deleting, so a failed immediate delete is not retried at shutdown.
            pathsToDeleteOnShutdown.remove(file.getPath());
        }
        file.delete();
    }

    /**
     * Delete the given file immediately from the file system. The file will be removed from the internal list of files
     * to delete at shutdown as well.
     *
     * @param filePath the path of the file to delete
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Caller must check it")
    public static void delete(String filePath) {
        delete(new File(filePath));
    }

    /**
     * Check if shutdown is in Progress
     *
     * @return true if shutdown is started.
     */
    public static boolean isShutDownInProgress() {
        return shutdownStarted;
    }


    private static class ShutdownHook extends Thread {

        ShutdownHook() {
            super("ShutdownHook");
        }

        @Override
        public void run() {
            // Set before any work starts, so code run by finalizers can check
            // isShutDownInProgress().
            shutdownStarted = true;
            deleteMarkedFiles();
            ArrayList<ShutdownFinalizer> finalizersClone;
            synchronized (finalizers) {
                // Copied under the lock, so finalizers can call add or remove while they run
                // without deadlocking or hitting a ConcurrentModificationException.
                finalizersClone = new ArrayList<>(finalizers.keySet());
            }
            Collections.sort(finalizersClone);
            for (ShutdownFinalizer fin : finalizersClone) {
                // Each finalizer is isolated: a Throwable from one is printed and logged, and the
                // rest still run.
                try {
                    fin.onShutdown();
                } catch (Throwable e) {
                    e.printStackTrace(System.err);
                    LogManager.getConfigLogger().error(e);
                }
            }

            //delete the remaining files again after all finalizers have run
            deleteMarkedFiles();
        }

        private void deleteMarkedFiles() {
            synchronized (pathsToDeleteOnShutdown) {
                Iterator<String> it = pathsToDeleteOnShutdown.iterator();
                while (it.hasNext()) {
                    String path = it.next();
                    // A path stays in the set when delete fails, which makes it eligible for the
                    // later retry.
                    if (new File(path).delete()) {
                        it.remove();
                    }
                }
            }
        }
    }

}
