/*
 * Parses a terminal query response to find the single terminal code that matches an app id and
 * device code, and normalizes device ids shaped like MAC addresses. Rows are filtered by product
 * code and by normalized terminal DID, and the distinct terminal codes of the matches decide
 * between a code, null, or an exception. Also builds length-prefixed cache keys.
 */
package com.telmeza.obtunesdk.core.config;

import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 终端查询响应解析及设备 ID 规范化。
 */
public final class TerminalConfigParser {

    /**
     * deviceCode is compared with the normalized row DID by equals, so it should already be
     * normalized.
     */
    public static String findTerminalCode(String responseData, String deviceCode, String appId){
        try {
            final JSONObject root = new JSONObject(responseData);
            // An absent code is accepted; a present code must be 0 or 200, and a non-numeric one
            // reads as -1 and is rejected.
            if (root.has("code") && root.optInt("code", -1) != 0 && root.optInt("code", -1) != 200) {
                throw new IllegalStateException("Terminal query rejected");
            }
            if (!root.has("data")) throw new IllegalStateException("Missing terminal data");
            final Object dataValue = root.opt("data");
            // An explicit JSON null in data means no terminal and returns null.
            if (dataValue == JSONObject.NULL) return null;
            // A single object is wrapped so it is handled like a one-row array.
            final JSONArray array = dataValue instanceof JSONArray
                    ? (JSONArray) dataValue : new JSONArray().put(dataValue);
            final HashSet<String> codes = new HashSet<>();
            int matches = 0;
            int retained = 0;
            for (int i = 0; i < array.length(); i++) {
                final JSONObject row = array.optJSONObject(i);
                // A non-object row rejects the whole response.
                if (row == null) throw new IllegalStateException("Invalid terminal row");
                final String rowAppId = readTrimmedString("product_code", "productCode", row);
                final String rowDeviceCode = readTrimmedString("terminal_did", "terminalDid", row);
                final String normalizedRowDeviceCode = rowDeviceCode == null ? null : normalizeDeviceId(rowDeviceCode);
                // A row missing product code or DID matches any app id or device code.
                if (rowAppId != null && !appId.equals(rowAppId)) continue;
                if (normalizedRowDeviceCode != null && !deviceCode.equals(normalizedRowDeviceCode)) continue;
                matches++;
                final String terminalCode = readTrimmedString("terminal_code", "terminalCode", row);
                // Matched rows without a terminal code are counted separately from the set of
                // codes.
                if (terminalCode == null) retained++;
                else codes.add(terminalCode);
            }
            // An empty array, or matches that carry no code at all, return null.
            if (array.length() == 0 || (matches > 0 && codes.isEmpty())) return null;
            // Non-matching rows alone leave zero codes and throw. Duplicate codes collapse, so two
            // rows with "T1" pass, while "T1" and "T2" throw, as does one code plus a code-less
            // match.
            if (codes.size() != 1 || retained > 0) {
                throw new IllegalStateException("Expected one terminal mapping, found " + codes.size());
            }
            return codes.iterator().next();
        } catch (final RuntimeException e) {
            throw e;
        } catch (final Exception e) {
            throw new IllegalStateException("Invalid terminal response", e);
        }
    }

    public static String readTrimmedString(String primary, String alternate, JSONObject row) {
        // The primary key wins whenever present, even with a non-string value, and the alternate
        // is then not read.
        final Object value = row.has(primary) ? row.opt(primary) : row.opt(alternate);
        // Non-string values, such as numbers, and blank strings give null.
        return (value instanceof String && !((String) value).trim().isEmpty()) ? ((String) value).trim() : null;
    }

    public final ConcurrentHashMap<String, ProviderBinding> cache = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, CompletableFuture<ProviderBinding>> secondaryCache = new ConcurrentHashMap<>();

    public static String buildCacheKey(String endpoint, String bearerToken) {
        // The length prefix keeps pairs apart: "a"+"bc" gives "1:abc", while "ab"+"c" gives
        // "2:abc".
        return endpoint.length() + ":" + endpoint + bearerToken;
    }

    public static String normalizeDeviceId(String rawDeviceId) {
        if (rawDeviceId == null || rawDeviceId.trim().isEmpty()) {
            throw new IllegalArgumentException("deviceId is empty");
        }
        final String trimmed = rawDeviceId.trim();
        // Accepts 12 hex digits, or six hex pairs joined by colons or dashes (mixing allowed), or
        // by single spaces.
        final boolean macCapable = trimmed.matches(
                "(?i)[0-9a-f]{12}|(?:[0-9a-f]{2}[:-]){5}[0-9a-f]{2}|(?:[0-9a-f]{2} ){5}[0-9a-f]{2}");
        // For example "aa:bb-cc:dd:ee:ff" becomes "AABBCCDDEEFF"; other ids are only trimmed and
        // keep their case.
        return macCapable
                ? trimmed.replace(":", "").replace("-", "").replace(" ", "")
                        .toUpperCase(Locale.ROOT)
                : trimmed;
    }
}
