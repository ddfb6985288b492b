// Stand-in, for this project, of the TiVo HME SDK interface IHttpRequest (written from the project's callers).
package com.tivo.hme.interfaces;

/**
 * An HTTP request for an application asset, whose response headers a factory may add to.
 */
public interface IHttpRequest {
    void addHeader(String name, String value);
}
