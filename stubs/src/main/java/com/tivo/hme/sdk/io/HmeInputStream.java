// Stand-in, for this project, of the TiVo HME SDK HmeInputStream (written from the project's callers).
package com.tivo.hme.sdk.io;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The connection's input from the receiver.
 */
public class HmeInputStream extends FilterInputStream {
    public HmeInputStream(InputStream in) {
        super(in);
    }

    /** Reads a 4-byte big-endian int. */
    public int readInt() throws IOException {
        return new DataInputStream(in).readInt();
    }
}
