package com.evtetec.cache;

/**
 * Source of raw file bytes by path.
 */
public interface BytesSource {
    /**
     * The path is relative; any failure is thrown as a checked Exception.
     */
    byte[] read(String relativePath) throws Exception;
}
