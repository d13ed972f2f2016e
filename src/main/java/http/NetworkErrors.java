/*
 * Decides whether a failure came from hostname resolution. It walks the cause chain, checks each
 * throwable and its suppressed exceptions, and matches on UnknownHostException or on known
 * resolver error text. HttpClient.send relies on this to choose which GET failures to retry.
 */
package http;

import java.net.UnknownHostException;
import java.util.Locale;

/**
 * 网络异常语义判断工具。
 * 通过异常链识别常见的 DNS 解析失败。
 */
public final class NetworkErrors {
    private NetworkErrors() {
    }

    /**
     * 判断异常链中是否包含 DNS/主机名解析失败。
     * 包含显式的 {@link UnknownHostException} 以及常见平台错误信息。
     */
    public static boolean isUnknownHostError(Throwable throwable) {
        Throwable current = throwable;
        // The depth cap of 8 ends the walk even on a cause chain that loops back on itself.
        for (int depth = 0; current != null && depth < 8; depth++) {
            if (isUnknownHostCause(current)) {
                return true;
            }
            // Suppressed exceptions are checked only directly; their own causes are not followed.
            for (Throwable suppressed : current.getSuppressed()) {
                if (isUnknownHostCause(suppressed)) {
                    return true;
                }
            }
            current = current.getCause();
        }
        return false;
    }

    private static boolean isUnknownHostCause(Throwable throwable) {
        if (throwable instanceof UnknownHostException) {
            return true;
        }
        // Lowercasing with Locale.ROOT makes the match case-insensitive whatever the default
        // locale, so "Unable to resolve host \"x\": No address associated with hostname" matches.
        String message = throwable.getMessage() == null ? "" : throwable.getMessage().toLowerCase(Locale.ROOT);
        return message.contains("unable to resolve host")
            || message.contains("no address associated with hostname")
            || message.contains("name or service not known")
            || message.contains("nodename nor servname")
            || message.contains("temporary failure in name resolution")
            || message.contains("getaddrinfo")
            || message.contains("eai_again")
            || message.contains("eai_nodata")
            || message.contains("eai_noname");
    }
}
