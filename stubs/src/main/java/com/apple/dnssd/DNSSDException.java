// Stand-in, for this project, of Apple's dnssd API (written from the project's callers).
package com.apple.dnssd;

/**
 * A DNS service discovery operation failed.
 */
public class DNSSDException extends Exception {
    public DNSSDException(String message) {
        super(message);
    }
}
