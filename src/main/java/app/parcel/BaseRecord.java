package app.parcel;

import androidx.collection.ArrayMap;

/**
 * Base of the keyed Parcel cursors: the three reflection caches a cursor shares with the cursors it
 * nests, and the section operations each cursor implements.
 */
public abstract class BaseRecord {
  public final ArrayMap firstHolder;
  public final ArrayMap secondHolder;
  public final ArrayMap thirdHolder;

  public BaseRecord(ArrayMap first, ArrayMap second, ArrayMap third) {
    this.firstHolder = first;
    this.secondHolder = second;
    this.thirdHolder = third;
  }

  /** A cursor over the sections that follow the current position. */
  public abstract BaseRecord nested();

  /** Moves to the section with this key; false when it is absent. */
  public abstract boolean seekKey(int key);

  /** Starts a section with this key. */
  public abstract void beginSection(int key);
}
