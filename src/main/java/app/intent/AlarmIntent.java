/*
 * Immutable carrier for an alarm request: an action, a label, an extra string, a note, a delay and
 * one untyped payload. The constructor normalizes every field but the payload. The as* methods
 * view that payload as one concrete type each, so callers test for null instead of catching a cast
 * error.
 */
package app.intent;

public final class AlarmIntent {
    private final AlarmAction action;
    private final String label;
    private final String extra;
    private final String note;
    private final long delayMillis;
    private final Object data;

    public AlarmIntent(AlarmAction action, String label, String extra, String note, long delayMillis, Object data) {
        // A null action becomes UNKNOWN, so getAction never returns null.
        this.action = action != null ? action : AlarmAction.UNKNOWN;
        // Label and note are trimmed, and null becomes an empty string; extra is kept untrimmed. A
        // negative delay such as -500 is clamped to 0.
        this.label = label == null ? "" : label.trim();
        this.extra = extra == null ? "" : extra;
        this.note = note != null ? note.trim() : "";
        this.delayMillis = Math.max(0L, delayMillis);
        this.data = data;
    }

    public String getExtra() {
        return this.extra;
    }

    /**
     * Each as* accessor relies on instanceof, so a null payload returns null just like a payload
     * of another type.
     */
    public Metadata asMetadata() {
        if (this.data instanceof Metadata)
            return (Metadata) this.data;
        return null;
    }

    public LocaleInfo asLocaleInfo() {
        if (this.data instanceof LocaleInfo)
            return (LocaleInfo) this.data;
        return null;
    }

    public RegionInfo asRegionInfo() {
        if (this.data instanceof RegionInfo)
            return (RegionInfo) this.data;
        return null;
    }

    public String getLabel() {
        return this.label;
    }

    public Object getData() {
        return this.data;
    }

    public String getNote() {
        return this.note;
    }

    public SnoozeAlarm asIntentPayload() {
        if (this.data instanceof SnoozeAlarm)
            return (SnoozeAlarm) this.data;
        return null;
    }

    public TakePhoto asCallbackEvent() {
        if (this.data instanceof TakePhoto)
            return (TakePhoto) this.data;
        return null;
    }

    public long getDelayMillis() {
        return this.delayMillis;
    }

    public AlarmAction getAction() {
        return this.action;
    }

    public enum AlarmAction {
        CREATE_ALARM,
        DELETE_ALARM,
        DISMISS_ALARM,
        SNOOZE_ALARM,
        TAKE_PHOTO,
        UNKNOWN
    }
}
