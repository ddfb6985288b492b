// Stand-in, for this project, of Apple's dnssd API (written from the project's callers).
package com.apple.dnssd;

/**
 * Told of the services a browse finds and loses.
 */
public interface BrowseListener {
    void serviceFound(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);

    void serviceLost(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);

    void operationFailed(DNSSDService service, int errorCode);
}
