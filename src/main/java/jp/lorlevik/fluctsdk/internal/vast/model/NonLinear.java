/*
 * Models a non-linear creative element. The constructor reads each resource kind, the raw
 * AdParameters node, the click-through URL and click-tracking URLs, and tracking URLs grouped by
 * event. As with the other model classes, only the first match of each single-valued child is
 * used.
 */
package jp.lorlevik.fluctsdk.internal.vast.model;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * {@code <NonLinear>}
 */
public class NonLinear {

    /**
     * Filled from the first NonLinearClickThrough element, and null when there is none.
     */
    public String clickThrough;

    @Nullable
    public Node adParameters;

    @Nullable
    public StaticResource staticResource;

    @Nullable
    public String iFrameResource;

    @Nullable
    public String htmlResource;

    public List<String> clickTrackings;

    public Map<String, List<String>> trackingEvents;

    private NonLinear() {
        // do nothing
    }

    public NonLinear(Element el) {
        {
            // Each resource kind is read on its own, so more than one may be filled.
            Node node = el.getElementsByTagName("StaticResource").item(0);
            if (node != null) {
                staticResource = new StaticResource((Element) node);
            }
        }

        {
            Node node = el.getElementsByTagName("IFrameResource").item(0);
            if (node != null) {
                iFrameResource = node.getTextContent();
            }
        }

        {
            Node node = el.getElementsByTagName("HTMLResource").item(0);
            if (node != null) {
                htmlResource = node.getTextContent();
            }
        }

        // adParameters
        {
            // Kept as a node and null when absent, because item(0) on an empty list returns null.
            adParameters = el.getElementsByTagName("AdParameters").item(0);
        }

        {
            Node node = el.getElementsByTagName("NonLinearClickThrough").item(0);
            if (node != null) {
                clickThrough = node.getTextContent();
            }
        }

        // Created before the loop, so it is empty rather than null when no NonLinearClickTracking
        // elements exist.
        clickTrackings = new ArrayList<>();
        {
            NodeList nodes = el.getElementsByTagName("NonLinearClickTracking");
            for (int i = 0; i< nodes.getLength(); i++) {
                Node node = nodes.item(i);
                clickTrackings.add(node.getTextContent());
            }
        }

        trackingEvents = new HashMap<>();
        {
            Node choiceNode = el.getElementsByTagName("TrackingEvents").item(0);
            if (choiceNode != null) {
                // Only Tracking elements under the first TrackingEvents element are read, grouped
                // by their event attribute in document order.
                NodeList nodes = ((Element) choiceNode).getElementsByTagName("Tracking");
                for (int i=0; i< nodes.getLength(); i++) {
                    Element trackingNode = (Element) nodes.item(i);
                    String event = trackingNode.getAttribute("event");
                    // The first Tracking for an event creates that event's list; later ones with
                    // the same event append to it.
                    List<String> trackings = trackingEvents.get(event);
                    if (trackings == null) {
                        trackings = new ArrayList<>();
                        trackingEvents.put(event, trackings);
                    }
                    trackings.add(trackingNode.getTextContent());
                }
            }
        }
    }
}
