/*
 * Loads classes from a fixed list of system framework jars and invokes reflected methods with
 * unchecked failures unwrapped. The first loadClass call builds one shared class loader from
 * whichever listed jars are readable at that moment. Every later call reuses that loader, so a jar
 * that becomes readable afterwards is never picked up.
 */
package com.albetro.music.mobile.oneos;

import android.content.Context;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class CarJarLoader {
    private static final String[] carJarPaths = {
        "/system/framework/ecarx.car.jar",
        "/system/framework/autolink.adapterservice.jar",
        "/system/framework/ecarx.adaptapi.jar",
        "/system/framework/ecarx.xui.adaptapi.jar"
    };
    /**
     * Built once under the class lock in loadClass. It remains the app's own loader when none of
     * the listed jars was readable.
     */
    private static ClassLoader classLoader;

    public static Object invokeMethod(Method method, Object obj, Object... args)
            throws IllegalAccessException, InvocationTargetException {
        try {
            return method.invoke(obj, args);
        } catch (InvocationTargetException e) {
            // Unwrap unchecked failures so callers see the original exception
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof LinkageError) throw (LinkageError) cause;
            // Checked causes, and errors other than LinkageError, stay wrapped.
            throw e;
        }
    }

    public static synchronized Class loadClass(Context context, String className)
            throws ClassNotFoundException {
        if (classLoader == null) {
            StringBuilder dexPath = new StringBuilder();
            for (String path : carJarPaths) {
                File file = new File(path);
                if (file.canRead()) {
                    // Separators go only between entries, so skipped unreadable jars leave no
                    // empty path segments.
                    if (dexPath.length() > 0) dexPath.append(File.pathSeparator);
                    dexPath.append(path);
                }
            }

            ClassLoader parent = context.getApplicationContext().getClassLoader();
            classLoader = dexPath.length() == 0
                ? parent
                : new PathClassLoader(dexPath.toString(), parent);
        }
        return Class.forName(className, true, classLoader);
    }
}
