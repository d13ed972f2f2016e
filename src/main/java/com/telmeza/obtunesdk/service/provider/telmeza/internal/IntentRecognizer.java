/*
 * Recognizes user intents by opening a realtime multimodal chat session and adapting its callbacks
 * and function-call events. handle converts the config to a request and wraps the listener in an
 * IntentCallbackBridge whose buffering follows the config's punctuation flag. It returns a
 * Dispatcher wrapping the session. parseIntent, called by the bridge, maps a function-call event
 * to an AlarmIntent with a payload typed per known name, reading the fields from a JSON string.
 * describeError turns a Throwable into short one-line log text with URLs and token values masked.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import app.intent.AlarmIntent;
import app.intent.Dispatcher;
import app.intent.IntentHandler;
import app.intent.IntentRecognitionConfig;
import app.intent.LocaleInfo;
import app.intent.Metadata;
import app.intent.RecognitionListener;
import app.intent.RegionInfo;
import app.intent.SnoozeAlarm;
import app.intent.TakePhoto;
import ai.obdanix.live.FunctionCallEvent;
import ai.obdanix.live.RealtimeSession;
import ai.obdanix.live.RequestHandler;
import app.logging.TaggedLogger;
import app.media.ProxyAdapter;
import provider.ProviderConfig;
import provider.Releasable;

/**
 * 基于多模态聊天接口的意图识别实现
 */
public final class IntentRecognizer implements IntentHandler, Releasable {
    private final RequestHandler multimodalApi;

    private final TaggedLogger logger = TaggedLogger.forClass(IntentRecognizer.class);

    public IntentRecognizer(ProviderConfig config, TokenResolver resolver) {
        // Builds a MultimodalChatProvider from the same config and resolver.
        this(new MultimodalChatProvider(config, resolver));
    }

    public IntentRecognizer(RequestHandler multimodalChatApi) {
        this.multimodalApi = Objects.requireNonNull(multimodalChatApi, "multimodalChatApi cannot be null");
    }

    @Override
    public Dispatcher handle(IntentRecognitionConfig config, RecognitionListener listener) {
        Objects.requireNonNull(config, "request cannot be null");
        Objects.requireNonNull(listener, "callback cannot be null");
        // Start failures are logged with the masked description and rethrown unchanged to the
        // caller.
        try {
            RealtimeSession session = multimodalApi.handle(
                    config.toRequest(),
                    new IntentCallbackBridge(listener, logger, config.isPunctuationEnabled())
            );
            return new ProxyAdapter(5, session);
        } catch (Throwable e) {
            logger.error("intent_recognition start failed cause=" + describeThrowable(e));
            throw e;
        }
    }

    @Override
    public void release() {
        // The chat API is released only when it implements Releasable; otherwise release does
        // nothing.
        if (multimodalApi instanceof Releasable) {
            ((Releasable) multimodalApi).release();
        }
    }

    public static AlarmIntent parseIntent(FunctionCallEvent event) {
        // Arguments are parsed from the event's getName value and the switch uses getId; getName
        // is also passed on raw as the third AlarmIntent argument.
        JSONObject arguments = parseJsonOrEmpty(event.getName());
        String normalizedName = event.getId();
        // A string switch on a null id throws NullPointerException, so the event must carry an id.
        switch (normalizedName) {
            case "create_alarm": {
                // repeat_days becomes an empty list when missing; blank entries are dropped and
                // the rest trimmed.
                List<String> repeatDays = optStringList(arguments, "repeat_days");
                return new AlarmIntent(
                        AlarmIntent.AlarmAction.CREATE_ALARM,
                        normalizedName,
                        event.getName(),
                        event.getArguments(),
                        event.getDurationMs(),
                        new Metadata(
                                optNonBlankString(arguments, "trigger_at"),
                                optNonBlankString(arguments, "label"),
                                optNonBlankString(arguments, "repeat"),
                                repeatDays,
                                optNonBlankString(arguments, "sound")
                        )
                );
            }
            case "dismiss_alarm":
                return new AlarmIntent(
                        AlarmIntent.AlarmAction.DISMISS_ALARM,
                        normalizedName,
                        event.getName(),
                        event.getArguments(),
                        event.getDurationMs(),
                        new RegionInfo(
                                optNonBlankString(arguments, "scope"),
                                optNonBlankString(arguments, "alarm_id"),
                                optNonBlankString(arguments, "match_label"),
                                optNonBlankString(arguments, "match_at")
                        )
                );
            case "delete_alarm":
                return new AlarmIntent(
                        AlarmIntent.AlarmAction.DELETE_ALARM,
                        normalizedName,
                        event.getName(),
                        event.getArguments(),
                        event.getDurationMs(),
                        new LocaleInfo(
                                optNonBlankString(arguments, "scope"),
                                optNonBlankString(arguments, "alarm_id"),
                                optNonBlankString(arguments, "match_label"),
                                optNonBlankString(arguments, "match_at")
                        )
                );
            // optInt falls back to 9 minutes when the key is absent or not convertible to a
            // number.
            case "snooze_alarm":
                return new AlarmIntent(
                        AlarmIntent.AlarmAction.SNOOZE_ALARM,
                        normalizedName,
                        event.getName(),
                        event.getArguments(),
                        event.getDurationMs(),
                        new SnoozeAlarm(arguments.optInt("minutes", 9))
                );
            case "take_photo":
                return new AlarmIntent(
                        AlarmIntent.AlarmAction.TAKE_PHOTO,
                        normalizedName,
                        event.getName(),
                        event.getArguments(),
                        event.getDurationMs(),
                        new TakePhoto(
                                optNonBlankString(arguments, "camera"),
                                optNonBlankString(arguments, "purpose")
                        )
                );
            // Unrecognized names still produce an intent, marked UNKNOWN with a null payload, so
            // consumers must allow a null payload.
            default:
                return new AlarmIntent(
                        AlarmIntent.AlarmAction.UNKNOWN,
                        normalizedName,
                        event.getName(),
                        event.getArguments(),
                        event.getDurationMs(),
                        null
                );
        }
    }

    private static JSONObject parseJsonOrEmpty(String argumentsJson) {
        // Null, blank or malformed JSON all yield an empty object, so every field then reads as
        // absent rather than throwing.
        if (argumentsJson == null || argumentsJson.isBlank()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(argumentsJson);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    private static List<String> optStringList(JSONObject object, String key) {
        if (object == null) {
            return Collections.emptyList();
        }
        // A missing key or a non-array value gives an empty list; otherwise the result is
        // unmodifiable.
        JSONArray array = object.optJSONArray(key);
        if (array == null || array.length() == 0) {
            return Collections.emptyList();
        }
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            String value = array.optString(i, null);
            if (value != null && !value.isBlank()) {
                result.add(value.trim());
            }
        }
        return Collections.unmodifiableList(result);
    }

    private static String optNonBlankString(JSONObject object, String key) {
        // Absent keys and JSON null both read as null; other non-string values come back in their
        // string form, and blank strings become null.
        if (object == null || key == null || !object.has(key) || object.isNull(key)) {
            return null;
        }
        String value = object.optString(key, null);
        if (value == null || value.isBlank()) {
            return null;
        }
        return value.trim();
    }

    public static String describeError(Throwable error) {
        return describeThrowable(error);
    }

    /**
     * Produces "SimpleName: message", or just the simple name when the cleaned message is empty; a
     * null error gives "unknown".
     */
    private static String describeThrowable(Throwable error) {
        if (error == null) {
            return "unknown";
        }
        String message = sanitizeMessage(error.getMessage() == null ? "" : error.getMessage());
        if (message.isEmpty()) {
            return error.getClass().getSimpleName();
        }
        return error.getClass().getSimpleName() + ": " + message;
    }

    private static String sanitizeMessage(String message) {
        if (message == null || message.isBlank()) {
            return "";
        }
        String sanitized = message
                .replaceAll("(?i)\\b(?:wss?|https?)://\\S+", "<url>")
                .replaceAll("(?i)(token=)[^&\\s]+", "$1<redacted>")
                .replace('\n', ' ')
                .replace('\r', ' ')
                .trim();
        // Capped at 240 characters so one long message cannot fill a log line.
        if (sanitized.length() <= 240) {
            return sanitized;
        }
        return sanitized.substring(0, 240);
    }
}
