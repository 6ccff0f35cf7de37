package com.quavaren.wallaby.data;

/**
 * A message and a link to share. When the message is a title, it is the subject as well.
 */
public class SimpleShareable implements Shareable {
    private final String _message;
    private final String _link;
    private final boolean _isMessageSubject;

    public SimpleShareable(String title, String link) {
        // With a title, the message also serves as the e-mail subject.
        this(title, link, true);
    }

    public SimpleShareable(String message, String link, boolean isMessageSubject) {
        _message = message;
        _link = link;
        _isMessageSubject = isMessageSubject;
    }

    @Override
    public String getFullMessage() {
        return _message;
    }

    @Override
    public String getLink() {
        return _link;
    }

    @Override
    public String getSubject() {
        // Null tells the share to use the app's default subject.
        return _isMessageSubject ? _message : null;
    }
}
