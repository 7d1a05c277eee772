package cloud.torviria.ahmadajmi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Where it plays from follows from its uri: a web address is remote, a
 * path or file: uri is a local file, an android.resource: uri is one of the app's resources. A
 * track type that is not audio is unsupported.
 */
public class AudioItem implements Parcelable {
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    /**
     * The date as the feed gives it.
     */
    public String date;
    /**
     * In seconds; 0 while unknown.
     */
    public int duration;
    /**
     * A MIME type such as audio/mpeg.
     */
    public String trackType;

    public AudioItem(String uri, String title, String description, String trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isRemote() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    public boolean isLocalFile() {
        return uri.startsWith("/") || uri.startsWith("file:");
    }

    public boolean isResource() {
        return uri.startsWith("android.resource:");
    }

    public boolean isUnsupported() {
        return trackType != null && trackType.length() > 0 && !trackType.startsWith("audio/");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeInt(duration);
        out.writeString(trackType);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            item.trackType = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
