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
        final String h = host;
        InetAddress[] r = null;

        try {
            r = InetAddress.getAllByName(h);
        } catch (Throwable t) {
            L.debugWithException("Resolver::resolve: couldn't resolve <"+h+"> " + t, null);
        }

        final Resolver resolver = this.resolver;

        if (r!=null) {
            try {
                // If filtering throws, the unfiltered addresses are kept.
                r = resolver.filterAddresses(r);
            }   catch (Throwable t) {
                L.debugWithException("Resolver::resolve: filterByVersions <"+h+"> " + t, null);
            }
        }

        // Only a task whose request is still queued reports a result, and not once the request is
        // marked done. A request already removed gets no callback.
        if (resolver.queue.remove(request)) {
            if (!request.done) {
                listener.onResolved(r, token);
            }
        } else {
            L.error("Resolver::resolve: request not found on queue, id="+request.attempts+", host='"+h+"'", null);
        }

        return r;
    }
}
