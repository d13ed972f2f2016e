package app.talretec;

/**
 * A visual question: the prompt text and the path of the image it asks about.
 */
public final class ImagePrompt {
    public final String question;
    public final String imagePath;

    public ImagePrompt(String question, String imagePath) {
        this.question = question;
        this.imagePath = imagePath;
    }
}
