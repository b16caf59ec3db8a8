/*
 * Wraps one JmDNS instance bound to an address and reports each "_cdmulti._udp.local." service
 * once its details are resolved, until close is called.
 */
package com.ralsarix.refactor.util;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Looks for the LAN devices' services by multicast DNS on one network address. A device's service
 * is named "name:port".
 */
public class NetworkDiscovery {

    public static final String SERVICE_TYPE = "_cdmulti._udp.local.";

    public interface OnFoundListener {
        void onFound(ServiceInfo service);
        void timeout();
    }

    private final JmDNS jmdns;

    public NetworkDiscovery(InetAddress address) throws IOException {
        jmdns = JmDNS.create(address, "ralsarix");
    }

    public void findServers(final OnFoundListener listener) {
        jmdns.addServiceListener(SERVICE_TYPE, new ServiceListener() {
            @Override
            public void serviceAdded(ServiceEvent event) {
                // The added event carries only the type and name, so a resolve is requested, and
                // its result comes back through serviceResolved.
                jmdns.requestServiceInfo(event.getType(), event.getName());
            }

            @Override
            public void serviceRemoved(ServiceEvent event) {
            }

            @Override
            public void serviceResolved(ServiceEvent event) {
                // Called on the JmDNS callback thread with the resolved info.
                listener.onFound(event.getInfo());
            }
        });
    }

    public void close() {
        try {
            // A failure while closing is swallowed, so close never throws.
            jmdns.close();
        } catch (IOException e) {
        }
    }
}
