// Stand-in, for this project, of Apple's dnssd API (written from the project's callers).
package com.apple.dnssd;

/**
 * A running DNS service discovery operation.
 */
public interface DNSSDService {
    void stop();
}
