/*
 * Keeps the creativeType attribute and the text content (the resource URI) of a static resource
 * element.
 */
package jp.lorlevik.fluctsdk.internal.vast.model;

import org.w3c.dom.Element;

public class StaticResource {
    public String creativeType;

    public String uri;

    private StaticResource() {
        // do nothing
    }

    public StaticResource(Element el) {
        creativeType = el.getAttribute("creativeType");
        uri = el.getTextContent();
    }
}
