// Stand-in, for this project, of Apple's dnssd API, handing on to JmDNS (written from the project's callers).
package com.apple.dnssd;

import java.io.IOException;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * DNS service discovery operations, done with JmDNS.
 */
public class DNSSD {
    /**
     * Resolves a service found by a browse. The listener, as the project's caller gives it, is a
     * JmDNS ServiceListener: it is told serviceResolved once the service's host and port are
     * known. Stopping the returned service ends the resolve.
     */
    public static DNSSDService resolve(int flags, int ifIndex, String serviceName, String regType, String domain, Object listener) throws DNSSDException {
        // Unlike Apple's API, which takes a ResolveListener, this stub accepts only a JmDNS
        // ServiceListener and throws otherwise.
        if (!(listener instanceof ServiceListener)) {
            throw new DNSSDException("not a resolve listener: " + listener);
        }
        String type = regType.endsWith(".") ? regType + domain : regType + "." + domain;
        JmDNS jmdns;
        try {
            jmdns = new JmDNS();
        } catch (IOException e) {
            throw new DNSSDException("can't start service discovery: " + e);
        }
        Thread resolve = new Thread(() -> {
            ServiceInfo info = jmdns.getServiceInfo(type, serviceName);
            if (info != null) {
                ((ServiceListener) listener).serviceResolved(new ServiceEvent(jmdns, type, serviceName, info));
            }
        }, "dnssd-resolve");
        resolve.setDaemon(true);
        resolve.start();
        return jmdns::close;
    }
}
