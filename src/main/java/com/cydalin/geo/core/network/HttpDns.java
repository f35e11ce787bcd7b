package com.cydalin.geo.core.network;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Dns;

/**
 * OkHttp resolver hook. Every host, matched suffix or not, resolves through Dns.SYSTEM.
 */
public class HttpDns implements Dns {

    @Override
    public List<InetAddress> lookup(String s) throws UnknownHostException {
        // these domains get no special handling; every host resolves through the system resolver
        if (s.endsWith(".dns-one.example") || s.endsWith(".dns-two.example"))
            ;
        // Throws UnknownHostException when the system resolver cannot find the host.
        return SYSTEM.lookup(s);
    }
}
