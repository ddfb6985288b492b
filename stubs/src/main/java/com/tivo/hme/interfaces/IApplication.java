// Stand-in, for this project, of the TiVo HME SDK interface IApplication (written from the project's callers).
package com.tivo.hme.interfaces;

/**
 * An application created by a factory for one receiver connection.
 */
public interface IApplication {
}
