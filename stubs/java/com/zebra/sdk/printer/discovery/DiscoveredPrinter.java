// Stand-in for the Zebra SDK's DiscoveredPrinter: the address of a printer that answered discovery.
package com.zebra.sdk.printer.discovery;

public class DiscoveredPrinter {
    public final String address;

    public DiscoveredPrinter(String address) {
        this.address = address;
    }
}
