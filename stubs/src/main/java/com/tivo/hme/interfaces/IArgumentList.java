// Stand-in, for this project, of the TiVo HME SDK interface IArgumentList (written from the project's callers).
package com.tivo.hme.interfaces;

/**
 * The application's command-line arguments: positional ones taken in turn with shift(), and
 * named "-option value" pairs.
 */
public interface IArgumentList {
    /** @return the next positional argument, or null when none is left */
    String shift();

    int getRemainingCount();

    String getValue(String name);

    String getValue(String name, String defaultValue);
}
