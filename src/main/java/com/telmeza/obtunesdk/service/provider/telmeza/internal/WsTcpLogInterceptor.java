/*
 * Logs each request's target host, port and path with the connected peer's address, family and
 * port, then proceeds and logs the same fields again with the HTTP status. Both log lines sit in
 * try blocks that swallow any Throwable, while exceptions from proceeding reach the caller
 * unchanged. Any part that is not known prints as "-".
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

import okhttp3.Connection;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import app.logging.TaggedLogger;

/**
 * WebSocket TCP 诊断拦截器.
 */
public final class WsTcpLogInterceptor implements Interceptor {

    public final TaggedLogger log;
    public final String service;

    public WsTcpLogInterceptor(TaggedLogger log, String service) {
        this.log = log;
        this.service = service;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        final Request request = chain.request();
        // May be null, in which case every peer field keeps its "-" default and peer_port is left
        // out.
        final Connection connection = chain.connection();

        String remoteAddress = "-";
        String addressFamily = "-";
        // peer_port is only reported when the peer address is known.
        String remotePort = null;
        if (connection != null && connection.socket() != null) {
            final InetAddress inetAddress = connection.socket().getInetAddress();
            if (inetAddress != null) {
                final String family;
                // The family comes from the InetAddress subclass; any other kind prints "-".
                if (inetAddress instanceof Inet4Address) {
                    family = "ipv4";
                } else if (inetAddress instanceof Inet6Address) {
                    family = "ipv6";
                } else {
                    family = "-";
                }
                remoteAddress = HttpDiagnostics.getTypeName(inetAddress.getHostAddress());
                addressFamily = family;
                remotePort = String.valueOf(connection.socket().getPort());
            }
        }

        final HttpUrl url = request.url();
        String host = "-";
        String protocolPort = "-";
        String path = "-";
        if (url != null) {
            host = HttpDiagnostics.getTypeName(url.host());
            // HttpUrl.port gives the scheme default when none is explicit, e.g. 443 for a wss URL.
            protocolPort = String.valueOf(url.port());
            path = HttpDiagnostics.getTypeName(url.encodedPath());
        }

        try {
            log.info("ws_tcp_connect service=" + service
                    + " host=" + host
                    + " port=" + protocolPort
                    + " path=" + path
                    + " address=" + remoteAddress
                    + " family=" + addressFamily
                    + (remotePort == null ? "" : " peer_port=" + remotePort)
            );
        } catch (Throwable ignored) {
        }

        // Not wrapped in a try: if proceeding throws, the second line is never written and the
        // exception propagates.
        final Response response = chain.proceed(request);

        try {
            log.info("ws_handshake_response service=" + service
                    + " host=" + host
                    + " port=" + protocolPort
                    + " path=" + path
                    + " address=" + remoteAddress
                    + " family=" + addressFamily
                    + (remotePort == null ? "" : " peer_port=" + remotePort)
                    + " " + HttpDiagnostics.describeHttpStatus(response)
            );
        } catch (Throwable ignored) {
        }
        // The response is passed on untouched.
        return response;
    }
}
