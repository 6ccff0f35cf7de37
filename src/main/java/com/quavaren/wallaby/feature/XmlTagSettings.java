package com.quavaren.wallaby.feature;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.quavaren.xml.ValueIdentifier;

/**
 * One configured field of an XML feed: where its value is in an item, and how it is shown. Built
 * from a tag's settings object: {"tag", "attribute", "attribute_value", "value_from", "from_item",
 * "multiples", "in_list", "in_content", "html", "input_format", "output_format"}. "attribute" and
 * "attribute_value" pick the element whose attribute has that value; "value_from" reads the value
 * from that attribute of the element (of the item element itself with "from_item") instead of its
 * text. The formats are SimpleDateFormat patterns.
 */
public class XmlTagSettings {

    public final ValueIdentifier identifier;
    public final boolean isInList;
    public final boolean isInContent;
    public final boolean isHtml;
    public final String inputFormat;
    public final String outputFormat;

    /**
     * A missing "tag" becomes "", so the identifier's tag is never null from here; the other
     * strings stay null when their keys are absent.
     */
    public XmlTagSettings(JsonObject settings) {
        this(new ValueIdentifier(
                        emptyIfNull(Feature.getSettingString("tag", settings)),
                        Feature.getSettingString("attribute", settings),
                        Feature.getSettingString("attribute_value", settings),
                        Feature.getSettingString("value_from", settings),
                        getBoolean("from_item", settings),
                        getBoolean("multiples", settings)),
                getBoolean("in_list", settings),
                getBoolean("in_content", settings),
                getBoolean("html", settings),
                Feature.getSettingString("input_format", settings),
                Feature.getSettingString("output_format", settings));
    }

    /**
     * Only this class builds from parts, so cloneWithNewIdentifier can carry every other setting
     * over unchanged.
     */
    private XmlTagSettings(ValueIdentifier identifier, boolean isInList, boolean isInContent,
                           boolean isHtml, String inputFormat, String outputFormat) {
        this.identifier = identifier;
        this.isInList = isInList;
        this.isInContent = isInContent;
        this.isHtml = isHtml;
        this.inputFormat = inputFormat;
        this.outputFormat = outputFormat;
    }

    /**
     * The same settings reading the value through another identifier.
     */
    public XmlTagSettings cloneWithNewIdentifier(ValueIdentifier newIdentifier) {
        return new XmlTagSettings(newIdentifier, isInList, isInContent, isHtml, inputFormat, outputFormat);
    }

    /**
     * True when the settings name no value to read: no tag and not from the item element.
     */
    public boolean isEmpty() {
        // With "from_item" the value comes from an attribute of the item element, so no tag is
        // needed for the settings to count.
        return TextUtils.isEmpty(identifier.tag) && !identifier.getValueFromItemTagAttribute;
    }

    /**
     * Both forms are read, so a flag is set by the string "true" in any case or by a nonzero int
     * setting.
     */
    private static boolean getBoolean(String key, JsonObject settings) {
        return "true".equalsIgnoreCase(Feature.getSettingString(key, settings))
                || Feature.getSettingInt(key, settings) != 0;
    }

    private static String emptyIfNull(String s) {
        return s != null ? s : "";
    }

    @Override
    public String toString() {
        return "XmlTagSettings{tag=" + identifier.tag + ", attribute=" + identifier.attribute
                + ", attributeValue=" + identifier.attributeValue + ", valueFrom="
                + identifier.valueFromAttribute + ", fromItem=" + identifier.getValueFromItemTagAttribute
                + ", inList=" + isInList + ", inContent=" + isInContent + ", html=" + isHtml
                + ", inputFormat=" + inputFormat + ", outputFormat=" + outputFormat + "}";
    }
}
