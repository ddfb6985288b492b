// Stand-in, for this project, of the TiVo HME SDK logger (written from the project's callers).
package com.tivo.hme.interfaces;

/**
 * Logger with priorities 1 debug, 2 warning, 3 error.
 */
public interface ILogger {
    void log(int priority, String message);
}
