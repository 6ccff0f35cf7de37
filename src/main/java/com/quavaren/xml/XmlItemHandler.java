package com.quavaren.xml;

import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that collects a list of items and, for each, the values its identifiers name.
 */
public abstract class XmlItemHandler extends DefaultHandler {
    /**
     * The number of items parsed.
     */
    public abstract int size();

    /**
     * The value of one identifier in item index; "" when the item has none.
     */
    public abstract String getValueForIndex(int index, ValueIdentifier identifier);
}
