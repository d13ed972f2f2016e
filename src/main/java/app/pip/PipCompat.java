/*
 * Calls isTransitioningToPip on a picture-in-picture UI state and discards the result.
 */
package app.pip;

import android.app.PictureInPictureUiState;

public abstract class PipCompat {
  public static void checkTransitioning(PictureInPictureUiState state) {
    state.isTransitioningToPip();
  }
}
