/*
 * Holds one progress-style tracking URL together with its offset, which parseSize resolves against
 * the creative duration. The delivered flag starts false and nothing in this class changes it.
 */
package jp.lorlevik.fluctsdk.internal.vast.model;

import org.w3c.dom.Element;

import jp.lorlevik.fluctsdk.vast.VastUtils;

public class ProgressTracking {
    public String url;
    public Integer offset;
    public boolean delivered;

    private ProgressTracking() {
        // do nothing
    }

    public ProgressTracking(Element el, int secondsDuration) {
        this.url = el.getTextContent();
        // The offset attribute is resolved against the given duration, falling back to 0.
        this.offset =
                VastUtils.parseSize(
                        el.getAttribute("offset"),
                        secondsDuration,
                        0
                );
        this.delivered = false;
    }
}
