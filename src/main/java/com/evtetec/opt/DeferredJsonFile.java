package com.evtetec.opt;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.evtetec.EvteTecOptimization;

import java.io.BufferedWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Moves the disk work of a JSON file write off the calling thread: while a context is
 * installed for a path, the writer opened for that path only collects the text (or the
 * captured JSON element), and on close the actual write is queued on
 * {@link PlayerDataWriter}.
 */
public final class DeferredJsonFile {

    /**
     * Per thread, so a context installed on one thread never redirects writes on another.
     */
    private static final ThreadLocal<DeferredJsonFile> CTX = new ThreadLocal<>();

    private final String errorFormat;
    private final Path path;
    private DeferredJsonFile outer;
    private DeferredWriter writer;
    private JsonElement json;
    private Gson gson;

    private DeferredJsonFile(String errorFormat, Path path) {
        this.errorFormat = errorFormat;
        this.path = path;
    }

    /** Installs a context for {@code path}, nested inside any context already installed. */
    public static DeferredJsonFile begin(String errorFormat, Path path) {
        DeferredJsonFile ctx = new DeferredJsonFile(errorFormat, path);
        ctx.outer = CTX.get();
        CTX.set(ctx);
        return ctx;
    }

    /**
     * Must run on the thread that called begin, in reverse order of nesting, or the wrong context
     * stays installed.
     */
    public void end() {
        if (outer == null) {
            CTX.remove();
        } else {
            CTX.set(outer);
        }
    }

    /** The writer to swap in, or null when the caller should write synchronously instead. */
    public static BufferedWriter newWriter(Path path) {
        DeferredJsonFile ctx = CTX.get();
        // Only the exact path of the innermost context is deferred, and only once per context. A
        // second writer for the same context gets null and writes synchronously.
        if (ctx == null || ctx.writer != null || path == null || !path.equals(ctx.path)) {
            return null;
        }
        ctx.writer = new DeferredWriter(ctx);
        return new BufferedWriter(ctx.writer);
    }

    /** Whether the JSON object has been taken over for the disk stage. */
    public static boolean captureJson(Gson gson, JsonElement json) {
        DeferredJsonFile ctx = CTX.get();
        // Accepted only after newWriter has handed out the deferred writer, and only the first
        // time per context.
        if (ctx == null || ctx.writer == null || ctx.json != null
                || gson == null || json == null) {
            return false;
        }
        ctx.gson = gson;
        ctx.json = json;
        return true;
    }

    /**
     * Performs the deferred write: into a .tmp sibling first, then moved into place.
     * Failures are logged with {@code errorFormat} and the temporary file is removed.
     */
    static void writeNow(Path path, Gson gson, JsonElement json, String text, String errorFormat) {
        // Null or blank text is not written, so an existing file is never replaced by an empty
        // one.
        if (json == null && (text == null || text.trim().isEmpty())) {
            EvteTecOptimization.LOGGER.warn(
                    "Skipping write of empty JSON data to {}", path);
            return;
        }

        Path tmp = path.resolveSibling(path.getFileName().toString() + ".tmp");
        try {
            Path parent = path.getParent();
            if (parent != null) Files.createDirectories(parent);
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                if (json != null) {
                    gson.toJson(json, gson.newJsonWriter(w));
                } else {
                    w.write(text);
                }
            }
            // Writing the .tmp and then renaming keeps a failure mid-write from ever
            // leaving a truncated file in place of the real one.
            try {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Falls back to a plain replace where the file system cannot rename atomically.
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Throwable e) {
            EvteTecOptimization.LOGGER.warn(errorFormat, path, e);
            try {
                Files.deleteIfExists(tmp);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Collects what the hooked method would have streamed to disk.
     */
    private static final class DeferredWriter extends Writer {

        private final DeferredJsonFile ctx;
        private final StringBuilder text = new StringBuilder();
        private boolean closed;

        DeferredWriter(DeferredJsonFile ctx) {
            this.ctx = ctx;
        }

        @Override
        public void write(char[] cbuf, int off, int len) {
            text.append(cbuf, off, len);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
            // Closing twice queues the write only once.
            if (closed) return;
            closed = true;
            Path path = ctx.path;
            Gson gson = ctx.gson;
            JsonElement json = ctx.json;
            // The captured JSON object, when present, wins over the collected text.
            String text = json == null ? this.text.toString() : null;
            String fmt = ctx.errorFormat;
            PlayerDataWriter.enqueueTask(path.getFileName().toString(),
                    () -> writeNow(path, gson, json, text, fmt));
        }
    }
}
