package http;

import java.net.InetAddress;
import java.util.List;

/**
 * HTTP 请求的可插拔 DNS 解析策略，通过 {@link DnsResolution#setResolver(DnsResolver)} 设置。
 */
@FunctionalInterface
public interface DnsResolver {
    /**
     * Receives the trimmed, lowercased host; returning null or an empty list makes resolution fail
     * with UnknownHostException.
     */
    List<InetAddress> lookup(String hostname);
}
