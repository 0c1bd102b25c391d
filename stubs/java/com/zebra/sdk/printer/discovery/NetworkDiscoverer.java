// Stand-in for the Zebra SDK's NetworkDiscoverer: printer discovery is a vendor protocol not available here, so a
// search finds no printer and finishes.
package com.zebra.sdk.printer.discovery;

public class NetworkDiscoverer {
    public static void localBroadcast(DiscoveryHandler handler) throws DiscoveryException {
        handler.discoveryFinished();
    }
}
