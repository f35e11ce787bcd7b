/*
 * Reads and writes whole files as UTF-8 text through one shared instance, turning I/O failures
 * into a null read or a logged write instead of exceptions.
 */
package com.cydalin.geo.ui.history.footprint;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import app.log.KLog;

/** Whole-file UTF-8 text reads and writes. */
public final class FileStorage {
    private static final FileStorage INSTANCE = new FileStorage();

    public static FileStorage getInstance() {
        return INSTANCE;
    }

    /** The file's text, or null when it cannot be read. */
    public String read(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Callers must check for null: a missing or unreadable file gives null, not an empty
            // string.
            return null;
        }
    }

    public void write(String text, String path) {
        try {
            // With the default options the file is created or truncated, so the old content is
            // fully replaced.
            Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            KLog.error("FileStorage write " + path + ": " + e);
        }
    }
}
