/*
 * Plain holders: fields stay null or zero unless set.
 */
package com.tencent.qqmusic.third.api.contract;

/** Stands in for the QQ Music contract API's data types. */
public final class Data {
  private Data() {}

  public static class Song {
    public String mid;
    public String title;
    public String singerName;
    public String albumName;
    public long duration;

    public Song() {}

    public Song(String mid, String title, String singerName) {
      this.mid = mid;
      this.title = title;
      this.singerName = singerName;
    }
  }

  public static class FolderInfo {
    public String id;
    public int type;
    public boolean isSongFolder;
  }
}
