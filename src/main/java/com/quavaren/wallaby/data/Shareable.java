package com.quavaren.wallaby.data;

/**
 * Something the user can share: a message, a link and, optionally, an e-mail subject.
 */
public interface Shareable {
    String getFullMessage();

    String getLink();

    /**
     * Null when the share should use the app's default subject.
     */
    String getSubject();
}
