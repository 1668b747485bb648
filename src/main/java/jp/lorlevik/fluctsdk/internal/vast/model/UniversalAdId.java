/*
 * Copies the idRegistry and idValue attributes and the element's text content into plain string
 * fields.
 */
package jp.lorlevik.fluctsdk.internal.vast.model;

import org.w3c.dom.Element;

/**
 * {@code <UniversalAdId>}
 */
public class UniversalAdId {
    public String idRegistry;
    public String idValue;
    public String content;

    private UniversalAdId() {
        // do nothing
    }

    public UniversalAdId(Element element) {
        idRegistry = element.getAttribute("idRegistry");
        idValue = element.getAttribute("idValue");
        content = element.getTextContent();
    }
}
