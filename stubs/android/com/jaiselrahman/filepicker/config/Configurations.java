// Stand-in (stubs/android) for the com.jaiselrahman.filepicker.config library, which no registry serves; see the README.
package com.jaiselrahman.filepicker.config;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the filepicker library's settings: what FilePickerActivity lists and offers.
 */
public class Configurations implements Parcelable {
    public final boolean checkPermission, showImages, showVideos, imageCapture, videoCapture, skipZeroSizeFiles;
    public final int maxSelection;

    private Configurations(boolean[] flags, int maxSelection) {
        checkPermission = flags[0];
        showImages = flags[1];
        showVideos = flags[2];
        imageCapture = flags[3];
        videoCapture = flags[4];
        skipZeroSizeFiles = flags[5];
        this.maxSelection = maxSelection;
    }

    public static class Builder {
        private final boolean[] flags = {false, true, true, false, false, false};
        private int maxSelection = -1;

        public Builder setCheckPermission(boolean value) {
            flags[0] = value;
            return this;
        }

        public Builder setShowImages(boolean value) {
            flags[1] = value;
            return this;
        }

        public Builder setShowVideos(boolean value) {
            flags[2] = value;
            return this;
        }

        public Builder enableImageCapture(boolean value) {
            flags[3] = value;
            return this;
        }

        public Builder enableVideoCapture(boolean value) {
            flags[4] = value;
            return this;
        }

        public Builder setSkipZeroSizeFiles(boolean value) {
            flags[5] = value;
            return this;
        }

        public Builder setMaxSelection(int value) {
            maxSelection = value;
            return this;
        }

        public Configurations build() {
            return new Configurations(flags.clone(), maxSelection);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeBooleanArray(new boolean[]{checkPermission, showImages, showVideos, imageCapture, videoCapture, skipZeroSizeFiles});
        out.writeInt(maxSelection);
    }

    public static final Creator<Configurations> CREATOR = new Creator<Configurations>() {
        @Override
        public Configurations createFromParcel(Parcel in) {
            return new Configurations(in.createBooleanArray(), in.readInt());
        }

        @Override
        public Configurations[] newArray(int size) {
            return new Configurations[size];
        }
    };
}
