/*
 * Reads and writes keyed sections in an Android Parcel, each starting with an int length and then
 * an int key. beginSection records where its zero length placeholder sits, and the next
 * beginSection writes the real length there. seekKey steps forward from cursor by reading each
 * header and jumping by its length. nested makes a child cursor over the same parcel with a deeper
 * indent and the same holder maps.
 */
package app.parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;

public final class ParcelSectionCursor extends BaseRecord {
  public final Parcel parcel;
  public final SparseIntArray offsets = new SparseIntArray();
  public final int start;
  public final int end;
  public final String indent;

  /**
   * cursor is the offset of the next unread section. A value of -1 in either key field means no
   * section is open or read yet.
   */
  public int cursor;
  public int openKey = -1;
  public int currentKey = -1;

  public ParcelSectionCursor(Parcel source) {
    this(source, source.dataPosition(), source.dataSize(), "", new ArrayMap(0), new ArrayMap(0), new ArrayMap(0));
  }

  public ParcelSectionCursor(Parcel parcel, int start, int end, String indent, ArrayMap first, ArrayMap second, ArrayMap third) {
    super(first, second, third);
    this.parcel = parcel;
    this.start = start;
    this.end = end;
    this.cursor = start;
    this.indent = indent;
  }

  @Override
  public final ParcelSectionCursor nested() {
    Parcel source = this.parcel;
    // The child starts at the parcel's current position and ends where the parent's last-read
    // section ends. If the parent has read nothing yet, the child uses the parent's end.
    int position = source.dataPosition();
    int limit = this.cursor;
    if (limit == this.start) {
      limit = this.end;
    }

    String childIndent = new StringBuilder().append(this.indent).append("  ").toString();
    ArrayMap first = this.firstHolder;
    ArrayMap second = this.secondHolder;
    ArrayMap third = this.thirdHolder;
    return new ParcelSectionCursor(source, position, limit, childIndent, first, second, third);
  }

  // Walks forward section by section until the key is found or already passed.
  @Override
  public final boolean seekKey(int key) {
    while(this.cursor < this.end) {
      int current = this.currentKey;
      if (current == key) {
        return true;
      }

      // Keys are compared as decimal strings, so with current 3 and key 12 the result is false
      // because "3" sorts after "12". The initial -1 sorts before any digit, so reading continues.
      if (String.valueOf(current).compareTo(String.valueOf(key)) > 0) {
        return false;
      }

      int position = this.cursor;
      Parcel source = this.parcel;
      source.setDataPosition(position);
      // The stored length is measured from the length field itself, so cursor plus size lands on
      // the next header.
      int size = source.readInt();
      this.currentKey = source.readInt();
      this.cursor += size;
    }

    // This covers the last header read when the loop stops at end.
    return this.currentKey == key;
  }

  // Patches the length of the previously open section, then writes a placeholder length and the new key.
  @Override
  public final void beginSection(int key) {
    int previous = this.openKey;
    SparseIntArray table = this.offsets;
    Parcel target = this.parcel;
    if (previous >= 0) {
      previous = table.get(previous);
      int position = target.dataPosition();
      target.setDataPosition(previous);
      target.writeInt(position - previous);
      target.setDataPosition(position);
    }

    this.openKey = key;
    // This stores the offset of the placeholder under the key, and a repeated key overwrites the
    // earlier offset.
    table.put(this.openKey, target.dataPosition());
    target.writeInt(0);
    target.writeInt(key);
  }
}
