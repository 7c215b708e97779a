package com.velrino.VPN;

import android.content.Context;

import com.velrino.VPN.utils.NetworkUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the executor, pending queue and counter for address resolution, plus filtering by the IP
 * versions the network offers.
 */
class Resolver {

    public interface OnResolvedListener {
        void onResolved(InetAddress[] result, Object user);
    }

    public final Context context;
    public final ExecutorService executor;
    public final ConcurrentLinkedQueue queue;

    public final AtomicInteger counter;

    // Cached IP version detection
    public volatile NetworkUtils.IPVersions ipVersions;

    public static final class Request {
        public int id;
        public boolean done;
        public Future future;
    }

    public Resolver(Context ctx) {
        context   = ctx.getApplicationContext();
        executor  = Executors.newCachedThreadPool();
        queue     = new ConcurrentLinkedQueue();
        counter   = new AtomicInteger();
    }

    public final void setIpVersions(NetworkUtils.IPVersions versions) {
        ipVersions = versions;
    }

    /**
     * Starts resolving host on the executor; the listener gets the addresses (or null) with user.
     * Returns the request id for cancel, or -1 when the lookup could not be started.
     */
    public final int resolve(String host, OnResolvedListener listener, Object user) {
        Request request = new Request();
        request.id = counter.incrementAndGet();
        queue.add(request);
        try {
            request.future = executor.submit(new HostResolveTask(this, host, request, listener, user));
        } catch (RejectedExecutionException e) {
            queue.remove(request);
            return -1;
        }
        return request.id;
    }

    /**
     * Marks the request done so its result is dropped. False when it already finished.
     */
    public final boolean cancel(int id) {
        for (Object o : queue) {
            Request request = (Request) o;
            if (request.id == id) {
                request.done = true;
                if (request.future != null) request.future.cancel(true);
                return queue.remove(request);
            }
        }
        return false;
    }

    /**
     * Filters addresses based on available IP protocols.
     * Returns only addresses compatible with current network state.
     */
    public final InetAddress[] filterAddresses(InetAddress[] addresses) {
        // Read once, so one call uses a single consistent value.
        NetworkUtils.IPVersions versions = ipVersions;
        if (versions == null) {
            // Detect on demand if not cached
            versions = NetworkUtils.detectIPVersions(context.getApplicationContext());
        }

        // If both versions or neither are reported, both flags are false and every address is
        // kept.
        boolean ipv4Only = versions.ipv4Available && !versions.ipv6Available;
        boolean ipv6Only = versions.ipv6Available && !versions.ipv4Available;

        ArrayList<InetAddress> filtered = new ArrayList<>();

        for (InetAddress addr : addresses) {
            if (ipv4Only) {
                // Accept only IPv4 addresses
                if (addr.getAddress().length == 4) {
                    filtered.add(addr);
                }
            } else if (ipv6Only) {
                // Accept only IPv6 addresses
                if (addr.getAddress().length == 16) {
                    filtered.add(addr);
                }
            } else {
                // Dual-stack: accept all addresses
                filtered.add(addr);
            }
        }

        // This may be empty if no address matches the available protocol.
        return filtered.toArray(new InetAddress[0]);
    }

}
