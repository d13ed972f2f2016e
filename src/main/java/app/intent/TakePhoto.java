package app.intent;

/**
 * Payload of a take_photo intent: which camera, and what the photo is for (either may be null).
 */
public final class TakePhoto {
    private final String camera;
    private final String purpose;

    public TakePhoto(String camera, String purpose) {
        this.camera = camera;
        this.purpose = purpose;
    }
}
