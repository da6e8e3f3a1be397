/*
 * Base for the IPhoto types, holding the type code, timestamp and flagged state and writing them
 * to a Parcel first. Subclasses call the Parcel constructor before reading their own fields, which
 * matches the order writeToParcel uses.
 */
package com.selbelor.lucidpix.model.photo;

import android.os.Parcel;

public abstract class AbstractPhoto implements IPhoto {

  private int type;
  protected long timestamp;
  protected boolean flagged;

  public AbstractPhoto(int type, long timestamp, boolean flagged) {
    this.type = type;
    this.timestamp = timestamp;
    this.flagged = flagged;
  }

  /**
   * Reads an int, a long, then a byte in which any non-zero value means flagged; the order must
   * match writeToParcel.
   */
  protected AbstractPhoto(Parcel source) {
    this.type = source.readInt();
    this.timestamp = source.readLong();
    flagged = source.readByte() != 0;
  }

  @Override
  public final int getType() {
    return type;
  }

  @Override
  public final void setFlagged(boolean flagged) {
    this.flagged = flagged;
  }

  @Override
  public final long getTimestamp() {
    return timestamp;
  }

  @Override
  public final boolean isFlagged() {
    return flagged;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(type);
    dest.writeLong(this.timestamp);
    dest.writeByte(flagged ? (byte) 1 : (byte) 0);
  }
}
