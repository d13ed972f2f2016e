package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import java.util.concurrent.ExecutorService;

import okhttp3.OkHttpClient;

/**
 * Release helpers shared by the services: stop a worker pool, or stop an OkHttp client's
 * dispatcher and drop its pooled connections.
 */
final class ExecutorUtils {
    private ExecutorUtils() {}

    static void shutdown(ExecutorService executor) {
        if (executor != null) executor.shutdownNow();
    }

    static void shutdown(OkHttpClient client) {
        if (client == null) return;
        client.dispatcher().executorService().shutdown();
        client.connectionPool().evictAll();
    }
}
