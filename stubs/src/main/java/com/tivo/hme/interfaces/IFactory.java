// Stand-in, for this project, of the TiVo HME SDK interface IFactory (written from the project's callers).
package com.tivo.hme.interfaces;

/**
 * Creates the applications of one application class and serves its assets.
 */
public interface IFactory {
    void setAppName(String name);

    void setAppTitle(String title);
}
