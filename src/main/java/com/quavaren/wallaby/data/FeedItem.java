/*
 * Holds one feed entry as immutable strings plus a date that is parsed once, in the constructor,
 * into epoch milliseconds, with 0 meaning no date. getDate and getDateString turn that number back
 * into a Date or text when asked, and compareTo orders items by it. Parceling writes the eight
 * strings and then the long in a fixed order, and the Parcel constructor reads them back in that
 * order. As a Shareable, the title serves as both the message and the subject.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * One item of a feed. The date is parsed from its text with the feed's input format (RSS's
 * RFC 822 form when none is set); items sort newest first, undated ones last.
 */
public class FeedItem implements Parcelable, Comparable<FeedItem>, Shareable {
    /**
     * This pattern is used when the feed gives no input format. It is parsed with Locale.US, so
     * English day and month names match whatever the device locale is.
     */
    private static final String RFC_822 = "EEE, dd MMM yyyy HH:mm:ss Z";

    private final String _id;
    private final String _title;
    private final String _link;
    private final String _author;
    private final String _subtitle;
    private final String _content;
    private final String _imageLink;
    private final String _mediaLink;
    // milliseconds, 0 when there is no date
    private final long _date;

    public FeedItem(String id, String title, String link, String dateInputFormat, String dateString,
                    String author, String subtitle, String content, String imageLink, String mediaLink) {
        _id = id;
        _title = title;
        _link = link;
        _author = author;
        _subtitle = subtitle;
        _content = content;
        _imageLink = imageLink;
        _mediaLink = mediaLink;
        // The date is parsed once, here. A missing or bad date stores 0 instead of throwing, so
        // construction never fails on date text.
        _date = parseDate(dateInputFormat, dateString);
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. Reordering either side alone
     * would shift every value that follows.
     */
    private FeedItem(Parcel in) {
        _id = in.readString();
        _title = in.readString();
        _link = in.readString();
        _author = in.readString();
        _subtitle = in.readString();
        _content = in.readString();
        _imageLink = in.readString();
        _mediaLink = in.readString();
        _date = in.readLong();
    }

    /**
     * Returns 0 for null or empty text, for text that does not parse, and for a pattern that
     * SimpleDateFormat rejects with IllegalArgumentException. A date that falls exactly on the
     * epoch also gives 0, so it reads as undated. A new formatter is built on each call because
     * SimpleDateFormat keeps mutable state.
     */
    private static long parseDate(String format, String text) {
        if (TextUtils.isEmpty(text)) return 0;
        try {
            // Surrounding whitespace is trimmed first. parse(String) matches from the start of the
            // text and does not need to consume all of it.
            Date date = new SimpleDateFormat(TextUtils.isEmpty(format) ? RFC_822 : format, Locale.US)
                    .parse(text.trim());
            return date != null ? date.getTime() : 0;
        } catch (ParseException | IllegalArgumentException e) {
            return 0;
        }
    }

    public String getTitle() {
        return _title;
    }

    @Override
    public String getLink() {
        return _link;
    }

    public String getAuthor() {
        return _author;
    }

    public String getSubtitle() {
        return _subtitle;
    }

    public String getContent() {
        return _content;
    }

    public String getImageLink() {
        return _imageLink;
    }

    public String getMediaLink() {
        return _mediaLink;
    }

    /**
     * Null when the item has no date, or its text did not parse.
     */
    public Date getDate() {
        return _date != 0 ? new Date(_date) : null;
    }

    /**
     * The date in outputFormat, or "" without a date.
     */
    public String getDateString(SimpleDateFormat outputFormat) {
        // outputFormat is used as given, so its locale and time zone come from the caller.
        return _date != 0 ? outputFormat.format(new Date(_date)) : "";
    }

    @Override
    public String getFullMessage() {
        return _title;
    }

    @Override
    public String getSubject() {
        return _title;
    }

    @Override
    public int compareTo(FeedItem another) {
        // Sorts newest first, and undated items go last. Example: dates 2000 and 1000 give -1, so
        // 2000 comes first. A date of 0 against 1000 gives 1, so the undated item comes after. Two
        // undated items compare as equal.
        if (_date == another._date) return 0;
        if (_date == 0) return 1;
        if (another._date == 0) return -1;
        return _date > another._date ? -1 : 1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FeedItem that = (FeedItem) o;
        // Identity uses only id, title, link and media link. Items that differ only in author,
        // subtitle, content, image or date are equal, and hashCode hashes the same four fields, as
        // equals requires.
        return Objects.equals(_id, that._id) && Objects.equals(_title, that._title)
                && Objects.equals(_link, that._link) && Objects.equals(_mediaLink, that._mediaLink);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_id, _title, _link, _mediaLink);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_id);
        dest.writeString(_title);
        dest.writeString(_link);
        dest.writeString(_author);
        dest.writeString(_subtitle);
        dest.writeString(_content);
        dest.writeString(_imageLink);
        dest.writeString(_mediaLink);
        dest.writeLong(_date);
    }

    public static final Creator<FeedItem> CREATOR = new Creator<FeedItem>() {
        @Override
        public FeedItem createFromParcel(Parcel source) {
            return new FeedItem(source);
        }

        @Override
        public FeedItem[] newArray(int size) {
            return new FeedItem[size];
        }
    };
}
