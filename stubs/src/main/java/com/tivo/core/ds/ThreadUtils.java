// Stand-in, for this project, of the TiVo ThreadUtils (written from the project's callers).
package com.tivo.core.ds;

/**
 * Thread utilities of the receiver's runtime.
 */
public class ThreadUtils {
    public static ThreadUtils obj = new ThreadUtils();

    /** Names the monitor that stands for an object; the stand-in's dispatch needs none. */
    public void setMonitorFor(Object object, Object monitor) {
    }
}
