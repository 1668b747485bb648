/*
 * Holds the URL of a creative extension that carries exactly one Tracking element whose event is
 * creativeView. The static check must pass before the constructor runs.
 */
package jp.lorlevik.fluctsdk.internal.vast.model;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * {@code <CreativeExtension>}
 */
public class CreativeExtension {
    public final String creativeViewUrl;

    public CreativeExtension(Element el) {
        // Relies on isCreativeViewTracking having confirmed that a Tracking element exists;
        // otherwise item(0) is null and this line throws.
        this.creativeViewUrl = el.getElementsByTagName("Tracking").item(0).getTextContent();
    }

    public static boolean isCreativeViewTracking(Element el) {
        NodeList trackingNodes = el.getElementsByTagName("Tracking");
        if (trackingNodes.getLength() != 1) {
            return false;
        }
        // event 属性が無い Tracking は対象外です
        Node attrEvent = trackingNodes.item(0).getAttributes().getNamedItem("event");
        return attrEvent != null && attrEvent.getNodeValue().equals("creativeView");
    }
}
