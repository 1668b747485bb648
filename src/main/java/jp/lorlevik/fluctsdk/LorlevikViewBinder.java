/*
 * Maps each element to a view id in an EnumMap that starts empty. setViewId returns the binder so
 * calls can be chained, and each per-element getter is a thin wrapper around getViewId that
 * returns null for an element never set.
 */
package jp.lorlevik.fluctsdk;

import androidx.annotation.Nullable;

import java.util.EnumMap;
import java.util.Map;

/**
 * Ties a native ad's parts to the views of the app's layout: the layout to inflate, and the id of
 * the view that shows each element. The title and the main media are required.
 */
public class LorlevikViewBinder {
    public enum Element {
        TITLE,
        DESCRIPTION,
        MAIN_MEDIA,
        ICON,
        ADCHOICE,
        CTA_LABEL,
        PRODUCT_NAME,
        ADVERTISER_NAME
    }

    private final int baseLayoutId;
    /**
     * One id per element; setting the same element again replaces its id.
     */
    private final Map<Element, Integer> viewIds = new EnumMap<>(Element.class);

    public LorlevikViewBinder(int baseLayoutId) {
        this.baseLayoutId = baseLayoutId;
    }

    /**
     * Example: setViewId(TITLE, 5) then setViewId(TITLE, 7) leaves getTitleId() at 7. The id is
     * stored as given, including zero or a negative value.
     */
    public LorlevikViewBinder setViewId(Element element, int viewId) {
        viewIds.put(element, viewId);
        return this;
    }

    public int getBaseLayoutId() {
        return baseLayoutId;
    }

    @Nullable
    public Integer getViewId(Element element) {
        return viewIds.get(element);
    }

    public boolean isSet(Element element) {
        // Ids go in as primitive ints and are never null, so this is true exactly when getViewId
        // returns non-null.
        return viewIds.containsKey(element);
    }

    @Nullable
    public Integer getTitleId() {
        return getViewId(Element.TITLE);
    }

    @Nullable
    public Integer getDescriptionId() {
        return getViewId(Element.DESCRIPTION);
    }

    @Nullable
    public Integer getMainMediaLayoutId() {
        // Reads the MAIN_MEDIA view id from the map, not the base layout id.
        return getViewId(Element.MAIN_MEDIA);
    }

    @Nullable
    public Integer getIconId() {
        return getViewId(Element.ICON);
    }

    @Nullable
    public Integer getAdchoiceId() {
        return getViewId(Element.ADCHOICE);
    }

    @Nullable
    public Integer getCallToActionLabelId() {
        return getViewId(Element.CTA_LABEL);
    }

    @Nullable
    public Integer getProductNameId() {
        return getViewId(Element.PRODUCT_NAME);
    }

    @Nullable
    public Integer getAdvertiserNameId() {
        return getViewId(Element.ADVERTISER_NAME);
    }
}
