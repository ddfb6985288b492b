// Stand-in, for this project, of the TiVo HME SDK Version (written from the project's callers).
package com.tivo.hme.sdk;

/**
 * The SDK version this stand-in plays: 1.4.1, the one with resolution and safe-area support.
 */
public class Version {
    public static String getVersion() {
        return "1.4.1 (stand-in)";
    }
}
