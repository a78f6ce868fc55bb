package com.download.library;

/**
 * Stand-in for the download library's per-download settings, which the listener receives.
 */
public class Extra {
}
