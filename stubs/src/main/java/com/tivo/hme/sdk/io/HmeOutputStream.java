// Stand-in, for this project, of the TiVo HME SDK HmeOutputStream (written from the project's callers).
package com.tivo.hme.sdk.io;

import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The connection's output to the receiver.
 */
public class HmeOutputStream extends FilterOutputStream {
    public HmeOutputStream(OutputStream out) {
        super(out);
    }

    /** The object to hold while writing, so that writes of several threads don't interleave. */
    public Object getMonitor() {
        return this;
    }

    /** Writes a 4-byte big-endian int. */
    public void writeInt(int value) throws IOException {
        new DataOutputStream(out).writeInt(value);
    }
}
