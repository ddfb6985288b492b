// Stand-in, for this project, of the TiVo HME SDK FastInputStream (written from the project's callers).
package com.tivo.hme.sdk.io;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * A buffered input stream, with a lock its subclasses hold while reading.
 */
public class FastInputStream extends FilterInputStream {
    protected Object lock = new Object();

    public FastInputStream(InputStream in, int size) {
        super(new BufferedInputStream(in, size));
    }
}
