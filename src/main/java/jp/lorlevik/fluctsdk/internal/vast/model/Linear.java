/*
 * Parses a linear (video) creative: its duration, skip offset, ad parameters, media file lists,
 * click URLs, tracking events and icons. Duration is parsed first because the skip offset and the
 * progress-style trackers are resolved against it. When it is 0, those steps are skipped. merge
 * combines the click, tracking and icon lists of another Linear into this one and returns this.
 */
package jp.lorlevik.fluctsdk.internal.vast.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.lorlevik.fluctsdk.vast.VastUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * {@code <Linear>}
 */
public class Linear {

    // skippable フラグ
    public boolean skippable = false;

    /**
     * Ad 時間
     */
    public Integer duration = 0;

    /**
     * スキップ可能になるまでのオフセット
     */
    public Integer skipOffset = 0;

    /**
     * Raw DOM node, or null when AdParameters is absent.
     */
    public Node adParameters;

    /**
     * True when MediaFiles holds at least one MediaFile, even if none pass the delivery, type or
     * script filters below.
     */
    public boolean hasMediaFiles = false;

    /**
     * These three lists stay null when the creative has no MediaFiles element, so readers must
     * check for null.
     */
    public List<MediaFile> progressiveFiles;
    public List<MediaFile> streamingFiles;
    public List<MediaFile> mediaFiles;

    public String clickThrough;

    public List<String> clickTrackings;
    public List<String> customClicks;
    public Map<String, List<String>> trackingEvents;
    public Map<String, List<ProgressTracking>> progressTrackings;
    public List<Icon> icons;

    private Linear() {
        // do nothing
    }

    public Linear(Element el) {
        // あとで使う
        {
            // Duration stays 0 when the element is missing, and parseTimeOffset falls back to 0
            // when it cannot read the text.
            Node node = el.getElementsByTagName("Duration").item(0);
            if (node != null) {
                duration = VastUtils.parseTimeOffset(node.getTextContent(), 0);
            }
        }

        {
            String skipOffsetAttr = el.getAttribute("skipoffset");
            // With a duration of 0 the skipoffset attribute is ignored, so skipOffset stays 0 and
            // skippable stays false.
            if (duration != 0 && skipOffsetAttr != null) {
                this.skipOffset = VastUtils.parseSize(skipOffsetAttr, duration, 0);
                // Only a resolved offset above 0 marks the ad skippable; an offset of 0 would mean
                // skipping is allowed immediately, which is treated here as not skippable.
                if (skipOffset > 0) {
                    skippable = true;
                }
            }
        }

        {
            adParameters = el.getElementsByTagName("AdParameters").item(0);
        }

        {
            Element mediaFileEls = null;
            {
                Node n = el.getElementsByTagName("MediaFiles").item(0);
                if (n != null) {
                    mediaFileEls = (Element) n;
                }
            }

            if (mediaFileEls != null) {
                NodeList mediaFileNodes = mediaFileEls.getElementsByTagName("MediaFile");
                hasMediaFiles = mediaFileNodes.getLength() > 0;
                // The same MediaFile nodes go through each filter, so one file can appear in more
                // than one list.
                progressiveFiles = VastUtils.filterByDeliveryAndType(
                        mediaFileNodes,
                        "progressive",
                        "/mp4"
                );
                streamingFiles = VastUtils.filterByDeliveryAndType(
                        mediaFileNodes,
                        "streaming",
                        "/x-mpegURL"
                );
                mediaFiles = VastUtils.filterVpaidScripts(mediaFileNodes);


            // Searches the whole Linear element, not just MediaFiles, and is reached only when a
            // MediaFiles element exists, which is also what makes mediaFiles non-null here.
            NodeList interactiveCreativeFileNodes = el.getElementsByTagName(
                    "InteractiveCreativeFile");
            mediaFiles.addAll(VastUtils.filterVpaidScripts(interactiveCreativeFileNodes));
            }
        }

        // Both lists are created before the VideoClicks lookup, so they are empty rather than null
        // when it is absent.
        clickTrackings = new ArrayList<>();
        customClicks = new ArrayList<>();

        {
            Element videoClicksEl = null;
            {
                Node n = el.getElementsByTagName("VideoClicks").item(0);
                if (n != null) {
                    videoClicksEl = (Element) n;
                }
            }

            if (videoClicksEl != null) {
                {
                    // Only the first ClickThrough is kept; clickThrough stays null without one.
                    Node n = videoClicksEl.getElementsByTagName("ClickThrough").item(0);
                    if (n != null) {
                        clickThrough = n.getTextContent();
                    }
                }
                {
                    NodeList listedNodes = videoClicksEl.getElementsByTagName("ClickTracking");
                    for (int i=0; i< listedNodes.getLength(); i++) {
                        Node n = listedNodes.item(i);
                        clickTrackings.add(n.getTextContent());
                    }
                }
                {
                    NodeList listedNodes = videoClicksEl.getElementsByTagName("CustomClick");
                    for (int i=0; i< listedNodes.getLength(); i++) {
                        Node n = listedNodes.item(i);
                        customClicks.add(n.getTextContent());
                    }
                }

            }
        }

        // trackingEvents
        trackingEvents = new HashMap<>();
        // Tracking elements are split between these two maps by their event name.
        progressTrackings = new HashMap<>();
        {
            Node choiceNode = el.getElementsByTagName("TrackingEvents").item(0);
            if (choiceNode != null) {
                NodeList nodes = ((Element) choiceNode).getElementsByTagName("Tracking");
                for (int i=0; i< nodes.getLength(); i++) {
                    Element trackingNode = (Element) nodes.item(i);
                    String event = trackingNode.getAttribute("event");
                    // progress and timeSpentViewing trackers become ProgressTracking objects whose
                    // offset is resolved against the duration. Every other event keeps only its
                    // URL text in trackingEvents.
                    if ("timeSpentViewing".equals(event) || "progress".equals(event)) {
                        // Without a duration there is nothing to resolve an offset against, so
                        // these trackers are dropped rather than stored.
                        if (duration != 0) {
                            ProgressTracking progressTracking = new ProgressTracking(
                                    trackingNode,
                                    duration
                            );
                            List<ProgressTracking> trackings = progressTrackings.get(event);
                            if (trackings == null) {
                                trackings = new ArrayList<>();
                                progressTrackings.put(event, trackings);
                            }
                            trackings.add(progressTracking);

                        }
                    } else {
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

        icons = new ArrayList<>();
        {
            Node iconsNode = el.getElementsByTagName("Icons").item(0);
            if (iconsNode != null) {
                // Only Icon elements under the first Icons element are parsed, each through the
                // Icon constructor.
                NodeList nodes = ((Element) iconsNode).getElementsByTagName("Icon");
                for (int i = 0; i < nodes.getLength(); i++) {
                    Element iconNode = (Element) nodes.item(i);
                    icons.add(new Icon(iconNode));
                }
            }
        }

    }

    /**
     * Each list pair is combined by VastUtils.mergeLists. Only the other Linear's event keys are
     * visited, so an event that exists only in this object keeps its list untouched. Duration,
     * skip settings and media files are not merged.
     */
    public Linear merge(Linear model) {
        this.icons = new VastUtils<Icon>().mergeLists(this.icons, model.icons);

        VastUtils merger = new VastUtils();
        this.clickTrackings = merger.mergeLists(this.clickTrackings, model.clickTrackings);
        this.customClicks = merger.mergeLists(this.customClicks, model.customClicks);
        for (String event : model.trackingEvents.keySet()) {
            this.trackingEvents.put(
                    event,
                    merger.mergeLists(this.trackingEvents.get(event), model.trackingEvents.get(event))
            );
        }

        VastUtils mergerProgress = new VastUtils();
        for (String event : model.progressTrackings.keySet()) {
            this.progressTrackings.put(
                    event,
                    mergerProgress.mergeLists(this.progressTrackings.get(event), model.progressTrackings.get(event))
            );
        }

        return this;
    }

    /**
     * This is the same non-zero test that gates the skip offset and the progress trackers in the
     * constructor.
     */
    public boolean hasDuration() {
        return this.duration != 0;
    }
}
