package com.quavaren.wallaby.data;

import java.util.Date;
import java.util.Objects;

/**
 * One entry of a schedule, ordered by start time. Two entries are the same show (for favourites)
 * when title, subtitle and link match, whatever day they fall on.
 */
public class TimeItem implements Shareable, Comparable<TimeItem> {
    /**
     * Title, subtitle and link form the identity; the image and the times do not.
     */
    private final String _title;
    private final String _subtitle;
    private final String _link;
    private final String _imageLink;
    // milliseconds; _stopTime is 0 without a stop time
    private final long _startTime;
    private final long _stopTime;

    public TimeItem(String title, String subtitle, String link, String imageLink, Date startTime, Date stopTime) {
        _title = title;
        _subtitle = subtitle;
        _link = link;
        _imageLink = imageLink;
        // startTime must not be null; stopTime may be.
        _startTime = startTime.getTime();
        // 0 stands for "no stop time", which getStopTime turns back into null.
        _stopTime = stopTime != null ? stopTime.getTime() : 0;
    }

    public String getTitle() {
        return _title;
    }

    public String getSubtitle() {
        return _subtitle;
    }

    @Override
    public String getLink() {
        return _link;
    }

    public String getImageLink() {
        return _imageLink;
    }

    public Date getStartTime() {
        // A new Date each call, so callers cannot change the stored time.
        return new Date(_startTime);
    }

    /**
     * Null when the entry has no stop time.
     */
    public Date getStopTime() {
        return _stopTime != 0 ? new Date(_stopTime) : null;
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
    public int compareTo(TimeItem another) {
        // Orders by start time only, earliest first.
        return Long.compare(_startTime, another._startTime);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TimeItem that = (TimeItem) o;
        // Times are left out, so the same show on different days counts as equal.
        return Objects.equals(_title, that._title) && Objects.equals(_subtitle, that._subtitle)
                && Objects.equals(_link, that._link);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_title, _subtitle, _link);
    }
}
