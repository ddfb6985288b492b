// Stand-in, for this project, of the TiVo HME SDK HmeException (written from the project's callers).
package com.tivo.hme.sdk;

/**
 * Unchecked failure of an HME operation.
 */
public class HmeException extends RuntimeException {
    public HmeException(String message) {
        super(message);
    }
}
