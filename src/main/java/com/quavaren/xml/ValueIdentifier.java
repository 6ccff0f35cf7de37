/*
 * Immutable description of where to find a value in XML: an element tag, an optional
 * attribute/value pair that picks out one element, an optional attribute to read the value from, a
 * flag for reading it from the item tag's attribute, and a flag for multiple matches. equals and
 * hashCode compare all six fields by value, so equal descriptions can serve as map or set keys.
 */
package com.quavaren.xml;

public class ValueIdentifier {
    public final String tag;
    public final String valueFromAttribute;
    public final boolean getValueFromItemTagAttribute;
    // Unique identifiers (element being searched for has an attribute with given value)
    public final String attribute;
    public final String attributeValue;
    // If there are multiple elements with this identifier rather than only one
    public final boolean hasMultiples;

    /**
     * Builds an identifier with tag "", no identifying attribute, the value read from the
     * attribute named by item, the item-tag flag set and hasMultiples false.
     */
    public static ValueIdentifier valueIdentifierForItemAttribute(String item) {
        return new ValueIdentifier("", null, null, item, true);
    }

    /**
     * All shorter constructors chain to the six-argument one, leaving unset fields null or false.
     */
    public ValueIdentifier(String tag, boolean hasMultiples) {
        this(tag, null, null, null, false, hasMultiples);
    }

    public ValueIdentifier(String tag, String valueFrom, boolean hasMultiples) {
        this(tag, null, null, valueFrom, false, hasMultiples);
    }

    /**
     * hasMultiples defaults to false here.
     */
    public ValueIdentifier(String tag, String attribute, String attVal, String valueFrom, boolean valueFromItem) {
        this(tag, attribute, attVal, valueFrom, valueFromItem, false);
    }
    public ValueIdentifier(String tag, String attribute, String attVal, String valueFrom, boolean valueFromItem, boolean hasMultiples) {
        this.tag = tag;
        this.attribute = attribute;
        this.attributeValue = attVal;
        this.valueFromAttribute = valueFrom;
        this.getValueFromItemTagAttribute = valueFromItem;
        this.hasMultiples = hasMultiples;
    }

    @SuppressWarnings({"SimplifiableIfStatement", "EqualsWhichDoesntCheckParameterClass"})
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class comparison, so an instance of a subclass never equals a plain
        // ValueIdentifier.
        if (o == null || ValueIdentifier.class != o.getClass()) return false;

        ValueIdentifier that = (ValueIdentifier) o;

        if (getValueFromItemTagAttribute != that.getValueFromItemTagAttribute) return false;
        if (hasMultiples != that.hasMultiples) return false;
        // Null-safe comparisons: two null fields count as equal.
        if (tag != null ? !tag.equals(that.tag) : that.tag != null) return false;
        if (attribute != null ? !attribute.equals(that.attribute) : that.attribute != null)
            return false;
        if (attributeValue != null ? !attributeValue.equals(that.attributeValue) : that.attributeValue != null)
            return false;
        return valueFromAttribute != null ? valueFromAttribute.equals(that.valueFromAttribute) : that.valueFromAttribute == null;
    }

    @Override
    public int hashCode() {
        // Folds the same six fields that equals checks with multiplier 31, with nulls counting 0
        // and booleans 1 or 0, so equal objects always hash alike.
        int result = tag != null ? tag.hashCode() : 0;
        result = 31 * result + (attribute != null ? attribute.hashCode() : 0);
        result = 31 * result + (attributeValue != null ? attributeValue.hashCode() : 0);
        result = 31 * result + (valueFromAttribute != null ? valueFromAttribute.hashCode() : 0);
        result = 31 * result + (getValueFromItemTagAttribute ? 1 : 0);
        result = 31 * result + (hasMultiples ? 1 : 0);
        return result;
    }
}
