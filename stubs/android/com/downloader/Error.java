// Stand-in (stubs/android) for the com.downloader library, which no registry serves; see the README.
package com.downloader;

/**
 * Stands in for PRDownloader's error (the library is not served by the registry): why a download
 * failed.
 */
public class Error {
    private final String message;

    public Error(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
