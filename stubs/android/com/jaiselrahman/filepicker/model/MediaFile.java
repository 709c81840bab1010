// Stand-in (stubs/android) for the com.jaiselrahman.filepicker.model library, which no registry serves; see the README.
package com.jaiselrahman.filepicker.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the filepicker library's picked file: its path, media type (1 image, 3 video) and
 * duration in milliseconds (0 for images).
 */
public class MediaFile implements Parcelable {
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 3;

    private final String path;
    private final int mediaType;
    private final long duration;

    public MediaFile(String path, int mediaType, long duration) {
        this.path = path;
        this.mediaType = mediaType;
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public int getMediaType() {
        return mediaType;
    }

    public long getDuration() {
        return duration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(path);
        out.writeInt(mediaType);
        out.writeLong(duration);
    }

    public static final Creator<MediaFile> CREATOR = new Creator<MediaFile>() {
        @Override
        public MediaFile createFromParcel(Parcel in) {
            return new MediaFile(in.readString(), in.readInt(), in.readLong());
        }

        @Override
        public MediaFile[] newArray(int size) {
            return new MediaFile[size];
        }
    };
}
