/*
 * Resolves hostnames to addresses. The name is normalized first. Hosts on a fixed list go to a
 * resolver installed with setResolver when one is set, and every other host goes to
 * InetAddress.getAllByName. A null or empty result from either path becomes an
 * UnknownHostException.
 */
package http;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import lombok.SneakyThrows;

public final class DnsResolution {

    // 只有这些主机会交给自定义解析器处理
    private static final Set<String> TRUSTED_HOSTS = Set.of(
        "speech.region-one.example",
        "speech.region-two.example"
    );
    /**
     * Volatile so that a resolver set on one thread is seen by lookups on others.
     */
    private static volatile DnsResolver resolver;

    private DnsResolution() {
    }

    /**
     * Trims, lowercases with the root locale and strips trailing dots, so "
     * Speech.Region-One.Example.. " becomes "speech.region-one.example" and matches the list.
     */
    private static String normalizeHost(String hostname) {
        String normalized = hostname.trim().toLowerCase(Locale.ROOT);
        while (normalized.endsWith(".")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    public static boolean isTrusted(String hostname) {
        return hostname != null && TRUSTED_HOSTS.contains(normalizeHost(hostname));
    }

    /**
     * SneakyThrows lets the checked UnknownHostException leave this method without a throws
     * clause.
     */
    @SneakyThrows
    public static List<InetAddress> resolve(String hostname) {
        if (hostname == null || hostname.isBlank()) {
            throw new UnknownHostException("hostname cannot be null or blank");
        }
        String host = normalizeHost(hostname);
        // Reading the field once means a concurrent setResolver cannot change it between the null
        // check and the lookup.
        DnsResolver current = resolver;
        List<InetAddress> addresses;
        if (current != null && isTrusted(host)) {
            addresses = current.lookup(host);
        } else {
            addresses = Arrays.asList(InetAddress.getAllByName(hostname));
        }
        // The custom resolver may return null; that case and an empty list both end as the same
        // exception.
        if (addresses == null || addresses.isEmpty()) {
            throw new UnknownHostException("DNS resolver returned no addresses for " + hostname);
        }
        return addresses;
    }

    public static void setResolver(DnsResolver newResolver) {
        // Passing null sends all hosts back to the system resolver.
        resolver = newResolver;
    }
}
