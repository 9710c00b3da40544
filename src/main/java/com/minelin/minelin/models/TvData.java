/*
 * Immutable TV channel record that can travel in a Bundle as a Parcel. writeToParcel writes its
 * five strings in a fixed order. The Parcel constructor reads them back in that same order and
 * hands them to the main constructor.
 */
package com.minelin.minelin.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A TV channel. Parcelable, because ChannelDialog keeps a list of them in its arguments Bundle.
 * source is null, "", a URL or a channel code depending on where the channel came from.
 */
public class TvData implements Parcelable {
    private final String id, title, category_id, image, source;

    public TvData(String id, String title, String category_id, String image, String source) {
        this.id = id;
        this.title = title;
        this.category_id = category_id;
        this.image = image;
        this.source = source;
    }

    protected TvData(Parcel in) {
        // These five reads must follow writeToParcel's order (id, title, category_id, image,
        // source). If either side is reordered, values silently shift between fields.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
    }

    /**
     * Parcelable requires this static CREATOR, which Android uses to rebuild single instances and
     * arrays when a Bundle is unpacked.
     */
    public static final Creator<TvData> CREATOR = new Creator<TvData>() {
        @Override
        public TvData createFromParcel(Parcel in) {
            return new TvData(in);
        }

        @Override
        public TvData[] newArray(int size) {
            return new TvData[size];
        }
    };

    @Override
    public int describeContents() {
        // None of the fields is a file descriptor, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(category_id);
        dest.writeString(image);
        dest.writeString(source);
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getCategory_id() {
        return category_id;
    }

    public String getImage() {
        return image;
    }

    public String getSource() {
        return source;
    }
}
