package com.telvero.me2.SVG;

/**
 * Compile-time constant, so branches guarded by it are compiled out while false.
 */
public class LibConfig {
    // Set to [false] as default.
    public static final boolean DEBUG = false;
}
