/*
 * Builds a flat model of a companion element in a single constructor pass. Size attributes go
 * through VastUtils.parseFloat, and resource, alt-text and click children are read as text.
 * Tracking URLs are grouped into lists by their event name. Each lookup uses getElementsByTagName,
 * which matches descendants at any depth, and the single-valued fields take only the first match
 * in document order.
 */
package jp.lorlevik.fluctsdk.internal.vast.model;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.lorlevik.fluctsdk.vast.VastUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * {@code <Companion>}
 */
public class Companion {

    @Nullable
    public String adSlotId;

    public Float width;
    public Float height;
    public Float assetWidth;
    public Float assetHeight;
    public Float expandedWidth;
    public Float expandedHeight;
    public Float pixelRatio;

    @Nullable
    public String creativeId;

    @Nullable
    public String apiFramework;

    @Nullable
    public StaticResource staticResource;

    @Nullable
    public String iFrameResource;

    @Nullable
    public String htmlResource;

    /**
     * Kept as the DOM node rather than its text, so any markup inside AdParameters stays available
     * to whatever reads it later.
     */
    @Nullable
    public Node adParameters;

    @Nullable
    public String altText;

    @Nullable
    public String companionClickThrough;

    /**
     * One entry per CompanionClickTracking element, in document order; repeated URLs are kept as
     * separate entries.
     */
    public List<String> companionClickTrackings;

    /**
     * Each key is an event attribute value, and its list holds that event's URLs in document
     * order.
     */
    public Map<String, List<String>> trackingEvents;

    /**
     * Reachable only inside the class; it leaves every field at its default, so lists and maps
     * stay null.
     */
    private Companion() {
        // do nothing
    }

    public Companion(Element el) {
        width = VastUtils.parseFloat(el.getAttribute("width"));
        height = VastUtils.parseFloat(el.getAttribute("height"));
        creativeId = el.getAttribute("id");

        assetWidth = VastUtils.parseFloat(el.getAttribute("assetWidth"));
        assetHeight = VastUtils.parseFloat(el.getAttribute("assetHeight"));
        expandedWidth = VastUtils.parseFloat(el.getAttribute("expandedWidth"));
        expandedHeight = VastUtils.parseFloat(el.getAttribute("expandedHeight"));
        apiFramework = el.getAttribute("apiFramework");

        // The attribute is looked up as "adSlotID" with this exact casing, since XML attribute
        // names are case-sensitive.
        adSlotId = el.getAttribute("adSlotID");
        pixelRatio = VastUtils.parseFloat(el.getAttribute("pxratio"));

        {
            // item(0) on an empty NodeList returns null, so an absent StaticResource leaves the
            // field null instead of throwing.
            Node node = el.getElementsByTagName("StaticResource").item(0);
            if (node != null) {
                this.staticResource = new StaticResource((Element) node);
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

        {
            // Null when the element has no AdParameters, because item(0) finds nothing.
            adParameters = el.getElementsByTagName("AdParameters").item(0);
        }


        {
            Node node = el.getElementsByTagName("AltText").item(0);
            if (node != null) {
                altText = node.getTextContent();
            }
        }

        {
            Node node = el.getElementsByTagName("CompanionClickThrough").item(0);
            if (node != null) {
                companionClickThrough = node.getTextContent();
            }
        }

        // Created before the loop, so the list is empty rather than null when there are no
        // CompanionClickTracking elements.
        companionClickTrackings = new ArrayList<>();
        {
            NodeList nodes = el.getElementsByTagName("CompanionClickTracking");
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                companionClickTrackings.add(node.getTextContent());
            }
        }

        trackingEvents = new HashMap<>();
        {
            // Only the first TrackingEvents element is read, and Tracking elements anywhere
            // beneath it are collected.
            Node choiceNode = el.getElementsByTagName("TrackingEvents").item(0);
            if (choiceNode != null) {
                NodeList nodes = ((Element) choiceNode).getElementsByTagName("Tracking");
                for (int i=0; i< nodes.getLength(); i++) {
                    Element trackingNode = (Element) nodes.item(i);
                    String event = trackingNode.getAttribute("event");
                    // Groups URLs by event: two Tracking elements with event="start" give one
                    // "start" key holding both URLs in order.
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
