/*
 * Logs the main steps of each OkHttp call as single lines tagged with the service name: DNS
 * results, TCP connect start, success and failure, handshake response headers and call failure.
 * Values go through HttpDiagnostics helpers. The two failure events are logged at warn level and
 * the rest at info. Every callback swallows any Throwable, so a logging problem cannot interrupt
 * the call.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Protocol;
import okhttp3.Response;

import app.logging.TaggedLogger;

/**
 * WebSocket 事件日志.
 */
public final class WsEventLogger extends EventListener {

    /**
     * Both are set once in the constructor; VoiceTranslateProvider's factory makes one instance
     * per call.
     */
    public final TaggedLogger log;
    public final String service;

    public WsEventLogger(TaggedLogger log, String service) {
        this.log = log;
        this.service = service;
    }

    /**
     * Null entries are skipped and not counted, so resolved_count can be smaller than the list
     * size; with no usable address the line shows "-".
     */
    @Override
    public void dnsEnd(Call call, String domain, List<InetAddress> inetAddressList) {
        try {
            final StringBuilder addresses = new StringBuilder();
            int count = 0;
            if (inetAddressList != null) {
                for (InetAddress address : inetAddressList) {
                    if (address == null) {
                        continue;
                    }
                    // Puts commas only between entries, never before the first or after the last.
                    if (count > 0) {
                        addresses.append(",");
                    }
                    addresses.append(address.getHostAddress()).append("/").append(HttpDiagnostics.addressFamily(address));
                    count++;
                }
            }
            log.info("ws_dns_end service=" + service
                    + " domain=" + HttpDiagnostics.getTypeName(domain)
                    + " resolved_count=" + count
                    + " addresses=" + (count == 0 ? "-" : addresses.toString())
            );
        } catch (Throwable ignored) {
        }
    }

    /**
     * Logged before the socket opens; a null proxy prints "-", otherwise the proxy type name such
     * as DIRECT.
     */
    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        try {
            log.info("ws_tcp_connect service=" + service
                    + " " + HttpDiagnostics.describeCall(call)
                    + " " + HttpDiagnostics.describeSocketAddress(inetSocketAddress)
                    + " proxy=" + (proxy == null ? "-" : proxy.type().name())
            );
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        try {
            log.info("ws_tcp_connected service=" + service
                    + " " + HttpDiagnostics.describeSocketAddress(inetSocketAddress)
                    + " protocol=" + (protocol == null ? "-" : protocol.toString())
            );
        } catch (Throwable ignored) {
        }
    }

    /**
     * Prints the full cause chain of the IOException. OkHttp may try another route afterwards, so
     * this line can appear more than once per call.
     */
    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
        try {
            log.warn("ws_tcp_connect_failed service=" + service
                    + " " + HttpDiagnostics.describeSocketAddress(inetSocketAddress)
                    + " protocol=" + (protocol == null ? "-" : protocol.toString())
                    + " error=" + HttpDiagnostics.describeThrowableChain(ioe)
            );
        } catch (Throwable ignored) {

        }
    }

    /**
     * Uses the same ws_handshake_response name as WsTcpLogInterceptor's second line, so both can
     * appear for one handshake on this client.
     */
    @Override
    public void responseHeadersEnd(Call call, Response response) {
        try {
            log.info("ws_handshake_response service=" + service
                    + " " + HttpDiagnostics.describeCall(call)
                    + " " + HttpDiagnostics.describeHttpStatus(response)
            );
        } catch (Throwable ignored) {
        }
    }

    /**
     * Unlike connectFailed, this marks the end of the whole call with a failure.
     */
    @Override
    public void callFailed(Call call, IOException ioe) {
        try {
            log.warn("ws_call_failed service=" + service
                    + " " + HttpDiagnostics.describeCall(call)
                    + " error=" + HttpDiagnostics.describeThrowableChain(ioe)
            );
        } catch (Throwable ignored) {
        }
    }
}
