/*
 * Resolves a host name for a Resolver and reports the result to a listener. call looks up every
 * address of host and lets the resolver filter them. It then removes the request from the
 * resolver's queue, and the listener hears back only if the request was still queued and is not
 * done. Lookup and filter failures are logged, not thrown.
 */
package com.velrino.VPN;

import com.velrino.VPN.Logging.L;

import java.net.InetAddress;
import java.util.concurrent.Callable;

public final class HostResolveTask implements Callable {

    public final Resolver resolver;
    public final String host;
    public final Resolver.Request request;
    public final Resolver.OnResolvedListener listener;
    public final Object token;

    public HostResolveTask(
            final Resolver resolver,
            final String host,
            final Resolver.Request request,
            final Resolver.OnResolvedListener listener,
            final Object token) {
        this.resolver = resolver;
        this.host = host;
        this.request = request;
        this.listener = listener;
        this.token = token;
    }


    @Override
    public final Object call() {
        InetAddress[] addresses = null;

        try {
            addresses = InetAddress.getAllByName(host);
        } catch (Throwable t) {
            L.debugWithException("Resolver::resolve: couldn't resolve <"+host+"> " + t, null);
        }

        if (addresses!=null) {
            try {
                addresses = resolver.filterAddresses(addresses);
            }   catch (Throwable t) {
                L.debugWithException("Resolver::resolve: filterByVersions <"+host+"> " + t, null);
            }
        }

        if (resolver.queue.remove(request)) {
            if (!request.done) {
                // addresses is null when the lookup failed, and unfiltered when filtering threw.
                // token is passed back unchanged.
                listener.onResolved(addresses, token);
            }
        } else {
            L.error("Resolver::resolve: request not found on queue, id="+request.id+", host='"+host+"'", null);
        }

        return addresses;
    }
}
