/*
 * Turns a container feature's settings into a list-view layout and a tile-view layout, either of
 * which may be absent, and chooses which one opens first. Selecting the container, or asking for
 * its non-embedded container fragment, builds a ButtonContainerFragment. That fragment receives
 * the features whose parent id equals this feature's id, fetched from the FeatureSupportInterface
 * at that moment. An embedded request gets an EmptyFeatureFragment instead. With an EXTERNAL
 * detail display type, selection only logs an error.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.ButtonContainerFragment;
import com.quavaren.wallaby.EmptyFeatureFragment;
import com.jacobsmedia.util.EnumConverter;
import com.jacobsmedia.util.ReverseEnumMap;

import java.util.List;

@SuppressLint("ParcelCreator")
public class ButtonContainer extends Feature {

    private boolean _isListViewDefault;
    private ListViewSettings _listViewSettings;
    private TileViewSettings _tileViewSettings;
    private int _rowHeight;
    private boolean _softenOverlay;
    private boolean _tileViewSquare;

    /**
     * String codes as they appear in the "title_place" and "image_place" settings.
     */
    public enum Position implements EnumConverter<Position, String> {
        LEFT("left"),
        CENTER("center"),
        RIGHT("right");

        private static ReverseEnumMap<Position, String> REVERSEMAP =
                new ReverseEnumMap<>(Position.class);

        public static Position getForValue(String value) {
            return REVERSEMAP.get(value);
        }

        private final String _value;

        Position(String value) {
            _value = value;
        }

        @Override
        public String convert() {
            return _value;
        }

    }

    /**
     * A null position stands for "not shown"; hasText and hasImage are derived from that rather
     * than set separately.
     */
    public static class ListViewSettings {

        public final Position textPosition;
        public final boolean hasText;
        public final Position imagePosition;
        public final boolean hasImage;
        public final boolean isScaleFill;

        public ListViewSettings(Position textPosition, Position imagePosition, boolean isScaleFill) {
            this.textPosition = textPosition;
            this.hasText = textPosition != null;
            this.imagePosition = imagePosition;
            this.hasImage = imagePosition != null;
            this.isScaleFill = isScaleFill;
        }
    }

    /**
     * Its two constructors separate tiles with an image from text-only tiles.
     */
    public static class TileViewSettings {

        public final Position textPosition;
        public final boolean hasText;
        public final boolean hasImage;
        public final boolean isScaleFill;

        /**
         * The image variant: hasImage is fixed to true and the scale mode is taken from the
         * caller.
         */
        public TileViewSettings(Position textPosition, boolean isScaleFill) {
            this.textPosition = textPosition;
            this.hasText = textPosition != null;
            this.hasImage = true;
            this.isScaleFill = isScaleFill;
        }

        /**
         * The text-only variant: no image, so scale fill is always false.
         */
        public TileViewSettings(Position textPosition) {
            this.textPosition = textPosition;
            this.hasText = textPosition != null;
            this.hasImage = false;
            this.isScaleFill = false;
        }
    }

    public ButtonContainer(int id, String name, DisplayType displayType, String userLevel,
                    List<String> deepLinks, String image, int order,
                    DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.BUTTON_CONTAINER, displayType, userLevel, deepLinks,
                image, order, detailDisplayType, parent, settings);

        JsonObject lw = getSettingObject("list_view");
        JsonObject sw = getSettingObject("tile_view");
        String deflt = getSettingString("default_view");
        // A null default and "list_view" behave the same, choosing the list only if it exists.
        if (deflt == null) {
            _isListViewDefault = lw != null; // List view default
        } else if ("list_view".equals(deflt)) {
            _isListViewDefault = lw != null; // List view exists at all
        } else {
            // Any other value prefers tiles. For example, "tile_view" with both views present
            // gives false, and with only "list_view" present gives true, because there are no
            // tiles to show.
            _isListViewDefault = sw == null; // List view only if tile view doesn't exist at all
        }

        if (lw != null) {
            // A key that is absent gives a null position, which the settings class reads as "no
            // text" or "no image". Scale fill is true only when "image_scale" is exactly "fill".
            _listViewSettings = new ListViewSettings(
                    lw.has("title_place") ?
                            Position.getForValue(getSettingString("title_place", lw)) :
                            null, // No text
                    lw.has("image_place") ?
                            Position.getForValue(getSettingString("image_place", lw)) :
                            null, // No image
                    "fill".equals(getSettingString("image_scale", lw))
            );
        }

        if (sw != null) {
            if (sw.has("image_scale")) { // Without image_scale there is no image
                _tileViewSettings = new TileViewSettings(
                        sw.has("title_place") ?
                                Position.getForValue(getSettingString("title_place", sw)) :
                                null,
                        "fill".equals(getSettingString("image_scale", sw))
                );
            } else { // Text only
                _tileViewSettings = new TileViewSettings(
                        sw.has("title_place") ?
                                Position.getForValue(getSettingString("title_place", sw)) :
                                null
                );
            }
        }

        // Row height and the overlay flag come from the top-level settings, not from either view
        // object.
        _rowHeight = getSettingInt("row_height");
        _softenOverlay = getSettingBoolean("soften_overlay");

        // if not set, tiles default to square
        _tileViewSquare = getSettingBoolean("tile_view_square", true);
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        // shows ButtonContainerFragment strictly and only as FeatureFragment. DisplayType ignored.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            fsi.showFeatureFragment(this, prepareFragment(fsi));
        } else {
            Log.e(ButtonContainer.class.getSimpleName(),
                    "Button Container Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean
            embedded) {
        // An embedded container gets an empty placeholder instead of its children.
        if (embedded) {
            return EmptyFeatureFragment.newInstance(this);
        } else {
            return prepareFragment(fsi);
        }
    }

    /**
     * The children are looked up on each call, so the fragment gets the features registered at
     * that moment.
     */
    private ButtonContainerFragment prepareFragment(FeatureSupportInterface fsi) {
        return ButtonContainerFragment.newInstance(
                this,
                fsi.getFeaturesWithParent(_id)
        );
    }

    public boolean isListViewDefault() {
        return _isListViewDefault;
    }

    public ListViewSettings getListViewSettings() {
        return _listViewSettings;
    }

    public TileViewSettings getTileViewSettings() {
        return _tileViewSettings;
    }

    /**
     * The settings object stays null when "list_view" is missing, so this doubles as the existence
     * check.
     */
    public boolean hasListView() {
        return _listViewSettings != null;
    }

    /**
     * As with the list view, null settings mean "tile_view" was absent.
     */
    public boolean hasTileView() {
        return _tileViewSettings != null;
    }

    public int getRowHeight() {
        return _rowHeight;
    }

    /**
     * Reports the "soften_overlay" setting.
     */
    public boolean isOverlayGradient() {
        return _softenOverlay;
    }

    public boolean isTileViewSquare() {
        return _tileViewSquare;
    }
}
