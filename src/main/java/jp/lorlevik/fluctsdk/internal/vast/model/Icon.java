/*
 * Models an icon overlay from its element's attributes and children. Position and size come from
 * parseFloat, and timing comes from parseTimeOffset with a fallback of 0. It keeps one resource of
 * each kind, the view-tracking URLs, and the click-through and click-tracking URLs found under
 * IconClicks.
 */
package jp.lorlevik.fluctsdk.internal.vast.model;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import jp.lorlevik.fluctsdk.vast.VastUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * {@code <Icon>}
 */
public class Icon {
    /**
     * Taken straight from the attribute text, with no parsing or validation.
     */
    public String program;

    public Float width;
    public Float height;
    public Float xPosition;
    public Float yPosition;
    public Integer duration;
    public Integer offset;
    public String apiFramework;
    public Float pixelRatio;

    @Nullable
    public StaticResource staticResource;
    @Nullable
    public String iFrameResource;
    @Nullable
    public String htmlResource;

    public List<String> viewTrackings;
    @Nullable
    public String clickThrough; // IconClickThrough

    public List<String> clickTrackings;

    private Icon() {
        // do nothing
    }

    public Icon(Element el) {
        program = el.getAttribute("program");
        width = VastUtils.parseFloat(el.getAttribute("width"));
        height = VastUtils.parseFloat(el.getAttribute("height"));
        xPosition = VastUtils.parseFloat(el.getAttribute("xPosition"));
        yPosition = VastUtils.parseFloat(el.getAttribute("yPosition"));
        // Both timings are parsed with parseTimeOffset and a fallback of 0, giving whole numbers
        // rather than the floats used for geometry.
        duration = VastUtils.parseTimeOffset(el.getAttribute("duration"), 0);
        offset = VastUtils.parseTimeOffset(el.getAttribute("offset"), 0);
        apiFramework = el.getAttribute("apiFramework");
        pixelRatio = VastUtils.parseFloat(el.getAttribute("pxratio"));

        {
            // Each resource kind is read independently, so an icon can end up with several
            // resource fields filled at once.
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
        // iconText は parse しない

        viewTrackings = new ArrayList<>();
        {
            // Matches IconViewTracking elements at any depth under the icon, in document order.
            NodeList nodes = el.getElementsByTagName("IconViewTracking");
            if (nodes.getLength() > 0) {
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);
                    viewTrackings.add(node.getTextContent());
                }
            }
        }

        // Created unconditionally, so the list is empty rather than null when IconClicks is
        // missing.
        clickTrackings = new ArrayList<>();
        {
            // Both click fields are read only from under the first IconClicks element, so
            // IconClickThrough or IconClickTracking outside it is ignored.
            Node iconClicksNode = el.getElementsByTagName("IconClicks").item(0);
            if (iconClicksNode != null) {
                Element iconClicksEl = (Element) iconClicksNode;
                {
                    Node node = iconClicksEl.getElementsByTagName("IconClickThrough").item(0);
                    if (node != null) {
                        clickThrough = node.getTextContent();
                    }
                }
                {
                    NodeList nodes = iconClicksEl.getElementsByTagName("IconClickTracking");
                    for (int i = 0; i < nodes.getLength(); i++) {
                        Node node = nodes.item(i);
                        clickTrackings.add(node.getTextContent());
                    }
                }
            }
        }
    }
}
