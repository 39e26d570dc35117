/*
 * Moves a finished temporary file onto its target. A plain rename is tried first. If that fails,
 * java.nio.file.Files.move is called through reflection with ATOMIC_MOVE and REPLACE_EXISTING. The
 * method returns true if either attempt succeeded.
 */
package ru.ralrolia.app;

import java.io.File;
import java.lang.reflect.Array;

final class AtomicFiles {
    private AtomicFiles() {}

    public static boolean replace(File temporary, File target) {
        if (temporary.renameTo(target)) return true;
        try {
            Class<?> pathClass = Class.forName("java.nio.file.Path");
            Class<?> optionClass = Class.forName("java.nio.file.CopyOption");
            Class<?> standardClass = Class.forName("java.nio.file.StandardCopyOption");
            // The options array must be typed CopyOption[] so that the reflective lookup of
            // move(Path, Path, CopyOption...) matches the varargs signature.
            Object options = Array.newInstance(optionClass, 2);
            Array.set(options, 0,
                standardClass.getField("ATOMIC_MOVE").get(null));
            Array.set(options, 1,
                standardClass.getField("REPLACE_EXISTING").get(null));
            Object source = File.class.getMethod("toPath").invoke(temporary);
            Object destination = File.class.getMethod("toPath").invoke(target);
            Class<?> filesClass = Class.forName("java.nio.file.Files");
            filesClass.getMethod("move", pathClass, pathClass, options.getClass())
                .invoke(null, source, destination, options);
            return true;
        } catch (Exception ignored) {
            // Missing classes, an unsupported atomic move or an I/O error all end here and report
            // false.
            return false;
        }
    }
}
