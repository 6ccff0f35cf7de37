/*
 * An immutable value that carries one panel's HTML, link URL, image URL, attached Feature,
 * open-external flag and zero-based index. It is passed around as a Parcelable. writeToParcel and
 * the private Parcel constructor use the same field order, nest the Feature through its own
 * Parcelable form, and store the boolean as a byte.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.quavaren.wallaby.feature.Feature;

/**
 * One panel of an XML feed: HTML content or an image, with an optional link.
 */
public class FeedPanel implements Parcelable {
    private final String _webContent;
    private final String _linkUrl;
    private final String _imageUrl;
    private final Feature _feature;
    private final boolean _isOpenExternal;
    private final int _panelIndex;

    public FeedPanel(String webContent, String linkUrl, String imageUrl, Feature feature,
                     boolean isOpenExternal, int panelIndex) {
        _webContent = webContent;
        _linkUrl = linkUrl;
        _imageUrl = imageUrl;
        _feature = feature;
        _isOpenExternal = isOpenExternal;
        _panelIndex = panelIndex;
    }

    private FeedPanel(Parcel in) {
        _webContent = in.readString();
        _linkUrl = in.readString();
        _imageUrl = in.readString();
        // Feature's class loader is passed so that the parceled Feature subclass can be found when
        // reading. A null feature that was written comes back as null.
        _feature = in.readParcelable(Feature.class.getClassLoader());
        // Any non-zero byte reads as true. writeToParcel writes only 1 or 0.
        _isOpenExternal = in.readByte() != 0;
        _panelIndex = in.readInt();
    }

    public String getWebContent() {
        return _webContent;
    }

    public String getLinkUrl() {
        return _linkUrl;
    }

    public String getImageUrl() {
        return _imageUrl;
    }

    public Feature getFeature() {
        return _feature;
    }

    public boolean isOpenExternal() {
        return _isOpenExternal;
    }

    /**
     * The panel's position in the feed, from 0.
     */
    public int getPanelIndex() {
        return _panelIndex;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_webContent);
        dest.writeString(_linkUrl);
        dest.writeString(_imageUrl);
        // This write must stay after the three strings and before the flag byte and index,
        // matching the read order in the Parcel constructor.
        dest.writeParcelable(_feature, flags);
        dest.writeByte((byte) (_isOpenExternal ? 1 : 0));
        dest.writeInt(_panelIndex);
    }

    public static final Creator<FeedPanel> CREATOR = new Creator<FeedPanel>() {
        @Override
        public FeedPanel createFromParcel(Parcel source) {
            return new FeedPanel(source);
        }

        @Override
        public FeedPanel[] newArray(int size) {
            return new FeedPanel[size];
        }
    };
}
