package com.cydevia.laguseventeen;
import android.os.Parcel; import android.os.Parcelable;
public class AudioItem implements Parcelable {
    public String file, title, description; public AudioItemType type; public String artist, album, year;
    public boolean isAsset() { return false; } public boolean isCacheable() { return false; } public boolean isShareable() { return false; }
    public static String normalizeKey(String key) { return key; } public static boolean isSame(AudioItem a, AudioItem b) { return false; }
    public static AudioItem placeholder() { return new AudioItem(); }
    public int describeContents() { return 0; } public void writeToParcel(Parcel d, int f) { }
    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() { public AudioItem createFromParcel(Parcel p) { return new AudioItem(); } public AudioItem[] newArray(int n) { return new AudioItem[n]; } };
    public enum AudioItemType { ASSET, FILE, URL, LIVE_STREAM; public boolean isLive() { return this == LIVE_STREAM; } }
    public static class AudioItemBuilder { public String file, title, description; public AudioItemType type; public String artist, album, year; public AudioItem build() { AudioItem i = new AudioItem(); i.file = file; i.title = title; i.description = description; i.type = type; return i; } }
}
