/*
 * Picks the credential for a service and the URL to reach it, logging each pick with a fingerprint
 * instead of the token. resolveTokenSource tries the runtime credential source, then the service's
 * own option key, then the shared TOKEN_KEY option, then the config API key. It returns the first
 * non-blank value with its source label, or a null token labelled missing. endpointFor routes the
 * service's endpoint key through LangHostRouter, and the static helpers append, redact and
 * fingerprint tokens for URLs and logs.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import app.logging.TaggedLogger;
import provider.ProviderConfig;
import provider.Releasable;

/**
 * Token resolution and endpoint routing helper.
 */
public final class TokenResolver implements Releasable {
	/**
	 * The third-priority option key, shared by every service.
	 */
	static final String TOKEN_KEY = "telmeza.token";

	private final TaggedLogger log = TaggedLogger.forClass(TokenResolver.class);

	private final ProviderConfig config;

	public TokenResolver(ProviderConfig config) {
		this.config = Objects.requireNonNull(config, "config cannot be null");
	}

	public String resolveToken(ApiService service) {
		return resolveTokenSource(service).token;
	}

	/**
	 * Resolves token by priority:
	 * 1) accessTokenProvider
	 * 2) the service's token option
	 * 3) the common token option
	 * 4) config api key
	 */
	public ResolvedToken resolveTokenSource(ApiService service) {
		// If the credential source throws, the error is logged with runtime details and rethrown,
		// so later sources are not tried. If it returns a blank value, resolution falls through to
		// the options.
		ProviderConfig.CredentialSource tokenProvider = config.getCredentialSource();
		if (tokenProvider != null) {
			String runtimeToken;
			try {
				runtimeToken = tokenProvider.getKey();
			} catch (RuntimeException ex) {
				log.errorWithThrowable("Orvane token resolve failed locally service=" + service.id
					+ ", " + describeRuntime(config.getContext(), this, config)
					+ ", reason=" + ex.getMessage(), ex);
				throw ex;
			}
			if (!isBlank(runtimeToken)) {
				ResolvedToken resolved = new ResolvedToken(runtimeToken, "accessTokenProvider");
				logResolved(service, resolved);
				return resolved;
			}
		}

		// A null or empty options map gives null here, so the service option and the shared option
		// are both skipped.
		String option = lookupConfiguredToken(service.tokenKey);
		if (!isBlank(option)) {
			ResolvedToken resolved = new ResolvedToken(option, service.tokenKey);
			logResolved(service, resolved);
			return resolved;
		}

		String commonOption = lookupConfiguredToken(TOKEN_KEY);
		if (!isBlank(commonOption)) {
			ResolvedToken resolved = new ResolvedToken(commonOption, TOKEN_KEY);
			logResolved(service, resolved);
			return resolved;
		}

		// A blank API key still yields a ResolvedToken, with a null token and source missing, so
		// callers must check for null instead of catching an exception.
		String apiKey = config.getApiKey();
		if (isBlank(apiKey)) {
			ResolvedToken resolved = new ResolvedToken(null, "missing");
			logResolved(service, resolved);
			return resolved;
		}
		ResolvedToken resolved = new ResolvedToken(apiKey, "apiKey");
		logResolved(service, resolved);
		return resolved;
	}

	/**
	 * This class holds no resources, so there is nothing to free.
	 */
	@Override
	public void release() {
	}

	/**
	 * A null service throws. A blank endpoint key returns null without asking LangHostRouter.
	 */
	public String endpointFor(ApiService service) {
		Objects.requireNonNull(service, "service cannot be null");
		String cacheKey = service.cacheKey;
		if (isBlank(cacheKey)) {
			return null;
		}
		return LangHostRouter.routeUrl(cacheKey);
	}

	/**
	 * Blank tokens leave url unchanged. Otherwise the token is added with "?" or "&", depending on
	 * whether url already contains "?", so "/chat" with "abc" gives "/chat?token=abc" and
	 * "/chat?x=1" gives "/chat?x=1&token=abc".
	 */
	public static String appendToken(String url, String token) {
		if (isBlank(token)) {
			return url;
		}
		String separator = url.contains("?") ? "&" : "?";
		return url + separator + "token=" + token;
	}

	/**
	 * Ignores case and replaces each token= value up to the next & or whitespace, so
	 * "?a=1&Token=abc&b=2" becomes "?a=1&Token=<redacted>&b=2". Keys that merely end in token=,
	 * such as access_token=, also match.
	 */
	public static String redactToken(String url) {
		if (url == null) {
			return null;
		}
		return url.replaceAll("(?i)(token=)[^&\\s]+", "$1<redacted>");
	}

	public static boolean isBlank(String value) {
		return value == null || value.trim().isEmpty();
	}

	/**
	 * The length counts UTF-16 chars of the trimmed token, and the hash is the first 8 SHA-256
	 * bytes as 16 hex digits. This is enough to tell tokens apart across log lines without
	 * printing them.
	 */
	public static String describeTokenFingerprint(String token) {
		if (isBlank(token)) {
			return "token=missing";
		}
		String normalized = token.trim();
		return "token=len:" + normalized.length() + ",sha256:" + sha256Prefix(normalized);
	}

	public static String describeRuntime(Context context, Object owner, ProviderConfig config) {
		return "pid=" + currentPid()
			+ ", process=" + currentProcessName(context)
			+ ", thread=" + Thread.currentThread().getName()
			+ ", owner=" + describeObject(owner)
			+ ", config=" + describeObject(config);
	}

	/**
	 * Runs on every resolution, so each accessToken() call writes one info line.
	 */
	private void logResolved(ApiService service, ResolvedToken resolved) {
		log.info("Orvane token resolved service=" + service.id
			+ ", " + resolved.describe()
			+ ", " + describeRuntime(config.getContext(), this, config));
	}

	private String lookupConfiguredToken(String key) {
		Map<String, String> options = config.getOptions();
		return options == null || options.isEmpty() ? null : options.get(key);
	}

	/**
	 * Gives -1 if the Process call throws.
	 */
	private static int currentPid() {
		try {
			return android.os.Process.myPid();
		} catch (RuntimeException ignored) {
			return -1;
		}
	}

	/**
	 * Tries Application.getProcessName on API 28 (P) and later, then a scan of running app
	 * processes for this pid, then the package name. It gives "unknown" only when context is null
	 * and the earlier steps yield nothing.
	 */
	private static String currentProcessName(Context context) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				String processName = Application.getProcessName();
				if (!isBlank(processName)) {
					return processName;
				}
			}
		} catch (RuntimeException ignored) {
		}
		try {
			if (context != null) {
				ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				if (activityManager != null) {
					int pid = currentPid();
					for (ActivityManager.RunningAppProcessInfo info : activityManager.getRunningAppProcesses()) {
						if (info != null && info.pid == pid && !isBlank(info.processName)) {
							return info.processName;
						}
					}
				}
			}
		} catch (Exception ignored) {
		}
		return context == null ? "unknown" : context.getPackageName();
	}

	/**
	 * Prints the simple class name and the identity hash in hex, so log lines can tell instances
	 * apart without calling toString.
	 */
	private static String describeObject(Object value) {
		if (value == null) {
			return "null";
		}
		return value.getClass().getSimpleName()
			+ "@" + Integer.toHexString(System.identityHashCode(value));
	}

	/**
	 * Math.min caps the loop at 8 bytes. Any exception, such as a missing algorithm, gives
	 * "unavailable".
	 */
	private static String sha256Prefix(String value) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < Math.min(8, bytes.length); i++) {
				builder.append(String.format(Locale.ROOT, "%02x", bytes[i] & 0xff));
			}
			return builder.toString();
		} catch (Exception ignored) {
			return "unavailable";
		}
	}
}
