/*
 * Callback pair that receives ImageEditRequest responses or an error.
 */
package sdk.api;

import ai.obdanix.protocol.ImageEditRequest;

public interface EventObserver {
    void onResponse(ImageEditRequest response);
    void onError(Throwable throwable);
}
