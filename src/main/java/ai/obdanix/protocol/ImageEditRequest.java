/*
 * Bundles a non-blank prompt, an optional model name and one or more input images for an edit
 * call. The image list is copied into a new read-only list, and getImages wraps that list again
 * before returning it.
 */
package ai.obdanix.protocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Multi-image edit request.
 */
public final class ImageEditRequest {

    private final String prompt;
    private final String model;
    private final List<ImageInput> images;

    public ImageEditRequest(final String prompt, final String model, final List<ImageInput> images) {
        if (prompt == null || prompt.isBlank()) {
            throw new IllegalArgumentException("prompt 不能为空");
        }
        if (images == null || images.isEmpty()) {
            throw new IllegalArgumentException("images 不能为空");
        }
        this.prompt = prompt;
        this.model = model;
        // Each element goes through requireNonNull, so a null entry fails with
        // NullPointerException rather than IllegalArgumentException.
        final List<ImageInput> copy = new ArrayList<>(images.size());
        for (final ImageInput input : images) {
            copy.add(Objects.requireNonNull(input));
        }
        this.images = Collections.unmodifiableList(copy);
    }

    public String getPrompt() {
        return prompt;
    }

    public String getModel() {
        return model;
    }

    public List<ImageInput> getImages() {
        return Collections.unmodifiableList(images);
    }
}
