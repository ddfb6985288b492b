package stubs;

import java.io.IOException;
import java.net.NetworkInterface;

/** Whether this machine can advertise and find services by mDNS. */
public class Multicast {
    /** True when the address Mdns advertises at is on an interface that is up, multicasts and is no loopback. */
    public static boolean works() {
        try {
            // getByInetAddress gives null when no local interface holds the address, and that
            // counts as not working.
            NetworkInterface nif = NetworkInterface.getByInetAddress(Mdns.address());
            return nif != null && nif.isUp() && nif.supportsMulticast() && !nif.isLoopback();
        } catch (IOException e) {
            return false;
        }
    }
}
