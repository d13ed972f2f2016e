package app.intent;

/**
 * Payload of a snooze_alarm intent: how many minutes to snooze.
 */
public final class SnoozeAlarm {
    private final int minutes;

    public SnoozeAlarm(int minutes) {
        this.minutes = minutes;
    }
}
