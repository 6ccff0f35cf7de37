package com.quavaren.xml;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects items of one tag name. Within an item, each identifier takes the text of an element
 * with its tag, or one of that element's attributes (enclosure@url), optionally only from an
 * element whose attribute has a given value; or an attribute of the item element itself. The
 * first match counts, unless the identifier has multiples: then the values are joined with ", ".
 */
public class GenericXmlItemHandler extends XmlItemHandler {
    private final String _itemTagName;
    private final List<ValueIdentifier> _identifiers;
    private final List<Map<ValueIdentifier, String>> _items = new ArrayList<>();

    private Map<ValueIdentifier, String> _currentItem;
    // Open elements inside the current item that collect text, with the identifiers for each
    private final List<List<ValueIdentifier>> _openTextIdentifiers = new ArrayList<>();
    /**
     * Parallel to _openTextIdentifiers, one entry per open element inside the item; null entries
     * for elements that collect nothing keep the two stacks in step with endElement.
     */
    private final List<StringBuilder> _openTexts = new ArrayList<>();

    public GenericXmlItemHandler(String itemTagName, List<ValueIdentifier> identifiers) {
        _itemTagName = itemTagName;
        _identifiers = identifiers;
    }

    @Override
    public int size() {
        return _items.size();
    }

    @Override
    public String getValueForIndex(int index, ValueIdentifier identifier) {
        // index must be below size().
        String value = _items.get(index).get(identifier);
        return value != null ? value : "";
    }

    @Override
    public void startDocument() {
        _items.clear();
        _currentItem = null;
        _openTextIdentifiers.clear();
        _openTexts.clear();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String name = elementName(localName, qName);

        // Outside an item only the item tag counts, and nothing is pushed, so endElement ignores
        // those elements.
        if (_currentItem == null) {
            if (name.equals(_itemTagName)) {
                _currentItem = new HashMap<>();
                for (ValueIdentifier identifier : _identifiers) {
                    if (identifier.getValueFromItemTagAttribute) {
                        // An absent attribute gives null, which putValue skips.
                        putValue(identifier, attributes.getValue(identifier.valueFromAttribute));
                    }
                }
            }
            return;
        }

        List<ValueIdentifier> textIdentifiers = null;
        for (ValueIdentifier identifier : _identifiers) {
            // Identifiers that read the item element are filled at its start and skip every child.
            if (identifier.getValueFromItemTagAttribute || !name.equals(identifier.tag)) continue;
            // An empty or null attribute value only asks that the attribute be present.
            if (identifier.attribute != null
                    && !identifier.attribute.isEmpty()
                    && !equalsOrEmpty(identifier.attributeValue, attributes.getValue(identifier.attribute))) {
                continue;
            }
            if (identifier.valueFromAttribute != null && !identifier.valueFromAttribute.isEmpty()) {
                // The attribute is read at the start tag; this element's text is not collected for
                // that identifier.
                putValue(identifier, attributes.getValue(identifier.valueFromAttribute));
            } else {
                if (textIdentifiers == null) textIdentifiers = new ArrayList<>(1);
                textIdentifiers.add(identifier);
            }
        }
        // Pushed even when null, so every start inside the item has a matching pop.
        _openTextIdentifiers.add(textIdentifiers);
        _openTexts.add(textIdentifiers == null ? null : new StringBuilder());
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Text goes to every open collecting element, so a parent also gets its children's text:
        // <a>x<b>y</b></a> gives a "xy".
        for (StringBuilder text : _openTexts) {
            if (text != null) text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (_currentItem == null) return;

        int last = _openTexts.size() - 1;
        // With balanced SAX events, an empty stack on an end tag means the item element closes.
        if (last < 0) {
            // the item element itself closes
            _items.add(_currentItem);
            _currentItem = null;
            return;
        }

        List<ValueIdentifier> identifiers = _openTextIdentifiers.remove(last);
        StringBuilder text = _openTexts.remove(last);
        if (identifiers != null) {
            for (ValueIdentifier identifier : identifiers) {
                // One trimmed text can fill several identifiers on the same element.
                putValue(identifier, text.toString().trim());
            }
        }
    }

    private void putValue(ValueIdentifier identifier, String value) {
        if (value == null) return;
        String old = _currentItem.get(identifier);
        // The first value stays; later matches are dropped, or with multiples appended: "a" then
        // "b" gives "a, b".
        if (old == null) {
            _currentItem.put(identifier, value);
        } else if (identifier.hasMultiples) {
            _currentItem.put(identifier, old + ", " + value);
        }
    }

    private static boolean equalsOrEmpty(String expected, String actual) {
        // expected "audio" matches only "audio"; expected null or "" matches any present value.
        return expected == null || expected.isEmpty() ? actual != null : expected.equals(actual);
    }

    /**
     * The prefixed name when the parser reports it, so "media:content" and "content" differ.
     */
    static String elementName(String localName, String qName) {
        return qName != null && !qName.isEmpty() ? qName : localName;
    }
}
