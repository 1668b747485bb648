/*
 * Turns a VAST response string into VastAdData and reports it asynchronously to an AdListener on
 * the main thread. parse builds a DOM with VastLoader and hands it to processDocument, which
 * checks the root for an Ad and a supported version. dispatchElement then fills a VastAdBuilder
 * from the InLine or Wrapper element, and parseCreatives validates each Creative. When the merged
 * builder carries a tag URI, processWrapper downloads the next document and feeds it back into
 * processDocument with the accumulated builder as its base, counting levels in wrapperDepth;
 * otherwise resolveAd picks the creative. Every path ends by posting exactly one result to the
 * main thread.
 */
package jp.lorlevik.fluctsdk.vast;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.vast.VastError.VastErrorCode;
import jp.lorlevik.fluctsdk.internal.vast.model.Companion;
import jp.lorlevik.fluctsdk.internal.vast.model.Creative;
import jp.lorlevik.fluctsdk.internal.vast.model.Linear;
import jp.lorlevik.fluctsdk.internal.vast.model.NonLinear;
import jp.lorlevik.fluctsdk.internal.vast.model.Viewability;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParserException;

import static jp.lorlevik.fluctsdk.vast.VastError.VastErrorCode.VAST_ERROR_FAILED_TO_FIND_SUPPORTED_MEDIA_FILE;
import static jp.lorlevik.fluctsdk.vast.VastError.VastErrorCode.VAST_ERROR_NO_AD;
import static jp.lorlevik.fluctsdk.vast.VastError.VastErrorCode.VAST_ERROR_SCHEMA_VALIDATION_ERROR;
import static jp.lorlevik.fluctsdk.vast.VastError.VastErrorCode.VAST_ERROR_XML_PARSING_ERROR;

public class VastParser {
    private static final String tag = VastParser.class.getSimpleName();

    /**
     * Adファイルの読み込みを終了したときに呼び出されるコールバック
     */
    public interface AdListener {
        void onAdLoaded(VastAdData data);

        void onAdFailed(@Nullable VastAdData data, VastError error);
    }

    @Nullable
    private AdListener listener;

    /**
     * Number of wrapper documents fetched so far; only onLoaded increments it, and processDocument
     * reads it to tell a root with no Ad from an empty wrapper response.
     */
    private int wrapperDepth = 0;

    public void setListener(@Nullable AdListener listener) {
        this.listener = listener;
    }

    /**
     * Runs on the caller's thread up to the first network fetch; a parse failure is reported with
     * null data and the XML parsing code, while success starts from an empty base builder.
     */
    public void parse(String text) {
        VastLoader loader = new VastLoader();
        Document document;
        try {
            document = loader.parseString(text);
        } catch (IOException | XmlPullParserException | ParserConfigurationException e) {
            LorlevikInternalLog.w(tag, e);
            notifyResult(null, VAST_ERROR_XML_PARSING_ERROR);
            return;
        }
        processDocument(document, new VastAdBuilder());
    }

    /**
     * base holds what the wrapper documents above this one gathered, and is empty for the first
     * document. This document's data goes into a fresh builder that is merged with base only after
     * dispatchElement, so the no-Ad and version failures build their data from this document
     * alone.
     */
    private void processDocument(Document document, final VastAdBuilder base) {
        final VastAdBuilder builder = new VastAdBuilder();
        Element documentElement = document.getDocumentElement();
        Node node = null;
        NodeList items = documentElement.getChildNodes();
        for (int i = 0; i < items.getLength(); i++) {
            Node item = items.item(i);
            switch (item.getNodeName()) {
                case "Ad":
                    node = item;
                    break;
                case "Error":
                    // Error elements directly under the root go to rootErrorUrls, apart from the
                    // Ad-level errorUrls that the InLine and Wrapper parsers fill.
                    builder.rootErrorUrls.add(item.getTextContent());
                    break;
            }
        }

        if (node == null) {
            LorlevikInternalLog.w(tag, "no Ad");
            // Depth 0 means the response given to parse had no Ad; a larger depth means a wrapper
            // led to a document without one.
            if (wrapperDepth == 0) {
                builder.errorCode = VAST_ERROR_NO_AD;
            } else {
                builder.errorCode = VastErrorCode.VAST_ERROR_NO_RESPONSE_AFTER_ONE_OR_MORE_WRAPPER;
            }
            notifyResult(builder.buildDefault(), builder.errorCode);
            return;
        }

        Float version = VastUtils.parseFloat(documentElement.getAttribute("version"));
        // The check is numeric, so 2, 3.0 and 4 pass while 1.0 or 4.1 fail, as does any attribute
        // value for which VastUtils.parseFloat returns null.
        if (version == null  || version < 2 || 4 < version) {
            String message = "Unsupported VAST version: " + (version != null ? version : "empty");
            LorlevikInternalLog.w(tag, message);
            notifyResult(builder.buildDefault(), VastErrorCode.VAST_ERROR_UNSUPPORTED_VERSION);
            return;
        }

        // Set before dispatchElement because parseCreatives uses it to require a UniversalAdId
        // from version 4 on.
        builder.version = version;

        dispatchElement((Element) node, builder);
        VastAdBuilder merged = builder.merge(base);
        // The error code is checked before adTagUri, so a wrapper whose URI was read but whose
        // Creatives turned out empty still fails instead of being followed.
        if (merged.errorCode.reportable) {
            notifyResult(merged.buildDefault(), merged.errorCode);
        }
        else if (merged.adTagUri != null) {
            // adTagUri is set by parseWrapper from VASTAdTagURI, so a non-null value means another
            // document must be fetched.
            processWrapper(merged.adTagUri, merged);
        } else {
            final VastAdData data = resolveAd(merged);
            if (data.errorCode.reportable) {
                notifyResult(data, data.errorCode);
            } else {
                // Success is posted to the main looper like failures, so the listener runs on the
                // main thread, and a listener cleared before the post runs receives nothing.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onAdLoaded(data);
                        }
                    }
                });
            }
        }
    }

    private void processWrapper(String adTagUri, final VastAdBuilder builder) {
        // The depth reaches 5 only after five successful wrapper fetches. For example, if the
        // first document is a wrapper at depth 0, the fetches raise the depth to 1 through 5, and
        // if the fifth fetched document is again a wrapper, this branch stops the chain.
        if (wrapperDepth == 5) {
            LorlevikInternalLog.w(tag, "Wrapper limit reached");
            builder.errorCode = VastErrorCode.VAST_ERROR_WRAPPER_LIMIT_REACHED;
            notifyResult(builder.buildDefault(), VastErrorCode.VAST_ERROR_WRAPPER_LIMIT_REACHED);
            return;
        }
        new VastLoader().loadAsync(adTagUri, new VastLoader.LoadCallback() {
            @Override
            public void onLoaded(Document document) {
                // Incremented before processDocument so that an Ad-less reply is reported as
                // having no response after a wrapper, and so that the limit check sees the new
                // depth.
                wrapperDepth++;
                processDocument(document, builder);
            }

            @Override
            public void onError(int type, Throwable error) {
                // The general wrapper error is the fallback for kind 3; kinds 1 and 2 from
                // VastLoader replace it with the timeout or XML parsing code.
                builder.errorCode = VastErrorCode.VAST_ERROR_GENERAL_WRAPPER_ERROR;
                switch (type) {
                    case 1: // timeout
                        builder.errorCode = VastErrorCode.VAST_ERROR_WRAPPER_TIMEOUT;
                        break;
                    case 2: // parse
                        builder.errorCode = VastErrorCode.VAST_ERROR_XML_PARSING_ERROR;
                        break;
                }
                LorlevikInternalLog.w(tag, String.format(Locale.getDefault(), "Wrapper error: %d", type), error);
                notifyResult(builder.buildDefault(), builder.errorCode);
            }
        });
    }

    /**
     * Creatives with a reportable error are skipped; the first valid one is returned and each
     * later valid one is passed to its merge, so the result is null when the list is empty or
     * every creative failed.
     */
    private Creative selectCreative(List<Creative> creatives) {
        Creative selected = null;
        for (Creative creative : creatives) {
            if (creative.errorCode.reportable) {
                continue;
            }
            if (selected == null) {
                selected = creative;
                continue;
            }
            selected.merge(creative);
        }
        return selected;
    }

    /**
     * When no creative is valid, the ad is reported with the first failed creative's code, or as
     * VAST_ERROR_NO_AD when there is none, with default data.
     */
    private VastAdData resolveAd(VastAdBuilder builder) {
        Creative creative = selectCreative(builder.inlineAds);
        VastAdData data;
        if (creative != null) {
            data = builder.build(creative);
        } else {
            // Creatives that failed give their own code (e.g. 403, no supported media file).
            builder.errorCode = VAST_ERROR_NO_AD;
            for (Creative failed : builder.inlineAds) {
                if (failed.errorCode.reportable) {
                    builder.errorCode = failed.errorCode;
                    break;
                }
            }
            data = builder.buildDefault();
        }
        return data;
    }

    /**
     * An Ad must hold exactly one of InLine or Wrapper; if a name repeats, only the last
     * occurrence is kept, and finding both or neither sets the schema error without parsing
     * either.
     */
    private void dispatchElement(Element element, VastAdBuilder builder) {
        Node inline = null;
        Node wrapper = null;

        NodeList items = element.getChildNodes();
        for (int index = 0; index < items.getLength(); ++index) {
            Node item = items.item(index);
            switch (item.getNodeName()) {
                case "InLine":
                    inline = item;
                    break;

                case "Wrapper":
                    wrapper = item;
                    break;
            }
        }
        if (inline != null && wrapper != null || (inline == null && wrapper == null)) {
            LorlevikInternalLog.w(tag, "Invalid Schema: Either InLine or Wrapper is required, two are not permitted.");
            builder.errorCode = VAST_ERROR_SCHEMA_VALIDATION_ERROR;
        }
        else if (wrapper != null) {
            LorlevikInternalLog.v(tag, "process Wrapper");
            parseWrapper((Element) wrapper, builder);
        }
        else {
            LorlevikInternalLog.v(tag, "process InLine");
            parseInLine((Element) inline, builder);
        }
    }

    /**
     * Impression and Error URLs are appended and the last ViewableImpression wins; a second
     * Extensions or Creatives returns at once with the schema error, keeping the URLs already
     * collected but skipping extensions and creatives.
     */
    private void parseInLine(Element element, VastAdBuilder builder) {
        Node extensions = null;
        Node creatives = null;

        NodeList items = element.getChildNodes();
        for (int index = 0; index < items.getLength(); ++index) {
            Node item = items.item(index);
            switch (item.getNodeName()) {
                case "Impression":
                    builder.impressionUrls.add(item.getTextContent());
                    break;

                case "Error":
                    builder.errorUrls.add(item.getTextContent());
                    break;

                case "ViewableImpression":
                    builder.viewability = new Viewability((Element) item);
                    break;

                case "Extensions":
                    if (extensions == null) {
                        extensions = item;
                    }
                    else {
                        LorlevikInternalLog.w(tag, "Invalid Schema: many Extensions");
                        builder.errorCode = VAST_ERROR_SCHEMA_VALIDATION_ERROR;
                        return;
                    }
                    break;

                case "Creatives":
                    if (creatives == null) {
                        creatives = item;
                    }
                    else {
                        LorlevikInternalLog.w(tag, "Invalid Schema: many Creatives");
                        builder.errorCode = VAST_ERROR_SCHEMA_VALIDATION_ERROR;
                        return;
                    }
                    break;
            }
        }

        if (extensions != null) {
            // getElementsByTagName searches all descendants, so Extension elements at any depth
            // under Extensions are included.
            builder.extensions = ((Element) extensions).getElementsByTagName("Extension");
        }

        if (creatives == null) {
            LorlevikInternalLog.w(tag, "Invalid Schema: no Creatives");
            builder.errorCode = VAST_ERROR_SCHEMA_VALIDATION_ERROR;
            return;
        }

        NodeList creativeNodes = ((Element) creatives).getElementsByTagName("Creative");
        List<Creative> newCreatives = parseCreatives(builder.version, creativeNodes);
        // parseCreatives returns an empty list only when there are no Creative elements; a
        // creative that fails validation is still returned with its own error code and is sorted
        // out later by selectCreative.
        if (newCreatives.isEmpty()) {
            LorlevikInternalLog.w(tag, "Invalid Schema: no Creative");
            builder.errorCode = VAST_ERROR_SCHEMA_VALIDATION_ERROR;
        } else {
            builder.inlineAds.addAll(newCreatives);
        }
    }


    /**
     * Collects the same tracking data as parseInLine but requires a VASTAdTagURI, whose text
     * becomes builder.adTagUri, and treats Creatives as optional; a duplicate Extensions or
     * Creatives returns before the URI is stored, so such a wrapper is never followed.
     */
    private void parseWrapper(Element element, VastAdBuilder builder) {
        Node adTagUri = null;
        Node extensions = null;
        Node creatives = null;

        NodeList items = element.getChildNodes();
        for (int index = 0; index < items.getLength(); ++index) {
            Node item = items.item(index);
            switch (item.getNodeName()) {
                case "Impression":
                    builder.impressionUrls.add(item.getTextContent());
                    break;

                case "Error":
                    builder.errorUrls.add(item.getTextContent());
                    break;

                case "ViewableImpression":
                    builder.viewability = new Viewability((Element) item);
                    break;

                case "VASTAdTagURI":
                    adTagUri = item;
                    break;

                case "Extensions":
                    if (extensions == null) {
                        extensions = item;
                    }
                    else {
                        LorlevikInternalLog.w(tag, "Invalid Schema: many Extensions");
                        builder.errorCode = VAST_ERROR_SCHEMA_VALIDATION_ERROR;
                        return;
                    }
                    break;

                case "Creatives":
                    if (creatives == null) {
                        creatives = item;
                    }
                    else {
                        LorlevikInternalLog.w(tag, "Invalid Schema: many Creatives");
                        builder.errorCode = VAST_ERROR_SCHEMA_VALIDATION_ERROR;
                        return;
                    }
                    break;
            }
        }
        if (adTagUri == null) {
            LorlevikInternalLog.w(tag, "Invalid Schema: no VASTAdTagURI");
            builder.errorCode = VAST_ERROR_SCHEMA_VALIDATION_ERROR;
            return;
        }
        builder.adTagUri = adTagUri.getTextContent();

        if (extensions != null) {
            builder.extensions = ((Element) extensions).getElementsByTagName("Extension");
        }

        if (creatives == null) {
            LorlevikInternalLog.v(tag, "no Creatives, but OK");
            return;
        }

        NodeList creativeNodes = ((Element) creatives).getElementsByTagName("Creative");
        List<Creative> newCreatives = parseCreatives(builder.version, creativeNodes);
        if (newCreatives.isEmpty()) {
            LorlevikInternalLog.w(tag, "Invalid Schema: no Creative");
            builder.errorCode = VAST_ERROR_SCHEMA_VALIDATION_ERROR;
        } else {
            builder.inlineAds.addAll(newCreatives);
        }
    }

    @VisibleForTesting
    List<Creative> parseCreatives(float version, NodeList creatives) {
        List<Creative> items = new ArrayList<>();
        if (creatives.getLength() == 0) {
            return items;
        }

        for (int index = 0; index < creatives.getLength(); ++index) {
            Element element = (Element) creatives.item(index);
            Creative creative = new Creative(element);
            items.add(creative);

            if (version >= 4 && creative.universalAdId == null) {
                creative.errorCode = VAST_ERROR_SCHEMA_VALIDATION_ERROR;
                return items;
            }

            Node linearAd = null;
            Node nonLinearAd = null;
            Node companionAd = null;

            NodeList childNodes = element.getChildNodes();
            for (int childIndex = 0; childIndex < childNodes.getLength(); ++childIndex) {
                Node node = childNodes.item(childIndex);
                switch (node.getNodeName()) {
                    case "Linear":
                        if (linearAd == null) {
                            linearAd = node;
                        } else {
                            creative.errorCode = VAST_ERROR_SCHEMA_VALIDATION_ERROR;
                            return items;
                        }
                        break;
                    case "NonLinearAds":
                        if (nonLinearAd == null) {
                            nonLinearAd = node;
                        } else {
                            creative.errorCode = VAST_ERROR_SCHEMA_VALIDATION_ERROR;
                            return items;
                        }
                        break;
                    case "CompanionAds":
                        if (companionAd == null) {
                            companionAd = node;
                        } else {
                            creative.errorCode = VAST_ERROR_SCHEMA_VALIDATION_ERROR;
                            return items;
                        }
                        break;
                }
            }

            // The Linear element is parsed only when the Creative constructor left linear null. A
            // missing duration is only logged, whereas no MediaFile, no progressive or streaming
            // file, or no ClickThrough each fail the creative, and linear stays unset.
            if (linearAd != null && creative.linear == null) {
                Linear linear = new Linear((Element) linearAd);
                if (!linear.hasDuration()) {
                    LorlevikInternalLog.w(tag, "Invalid Schema: Duration is not determined");
                }

                if (!linear.hasMediaFiles) {
                    LorlevikInternalLog.w(tag, "Invalid Schema: no MediaFile");
                    creative.errorCode = VAST_ERROR_SCHEMA_VALIDATION_ERROR;
                    return items;
                }
                if (linear.progressiveFiles.isEmpty() && linear.streamingFiles.isEmpty()) {
                    LorlevikInternalLog.w(tag, "Failed to find supported media file");
                    creative.errorCode = VAST_ERROR_FAILED_TO_FIND_SUPPORTED_MEDIA_FILE;
                    return items;
                }
                if (linear.clickThrough == null) {
                    LorlevikInternalLog.w(tag, "Invalid Schema: no ClickThrough");
                    creative.errorCode = VAST_ERROR_SCHEMA_VALIDATION_ERROR;
                    return items;
                }

                creative.linear = linear;
            }
            // A NonLinearAds or CompanionAds container with no matching descendant element fails
            // the creative; otherwise every match is parsed and appended in document order.
            if (nonLinearAd != null) {
                NodeList nonLinears = ((Element) nonLinearAd).getElementsByTagName("NonLinear");
                if (nonLinears.getLength() == 0) {
                    LorlevikInternalLog.w(tag, "Invalid Schema: no NonLinear, although NonLinearAds exists");
                    creative.errorCode = VAST_ERROR_SCHEMA_VALIDATION_ERROR;
                    return items;
                }

                for (int i = 0; i < nonLinears.getLength(); ++i) {
                    NonLinear nonLinear = new NonLinear((Element) nonLinears.item(i));
                    creative.nonLinears.add(nonLinear);
                }
            }

            if (companionAd != null) {
                NodeList companions = ((Element) companionAd).getElementsByTagName("Companion");
                if (companions.getLength() == 0) {
                    LorlevikInternalLog.w(tag, "Invalid Schema: no Companion, although CompanionAds exists");
                    creative.errorCode = VAST_ERROR_SCHEMA_VALIDATION_ERROR;
                    return items;
                }

                for (int i = 0; i < companions.getLength(); ++i) {
                    Companion companion = new Companion((Element) companions.item(i));
                    creative.companions.add(companion);
                }
            }
        }

        return items;
    }

    /**
     * Writes the code onto data when there is data, so the listener sees the same code there and
     * in error; the listener field is read when the runnable runs on the main thread, not when it
     * is posted.
     */
    private void notifyResult(@Nullable final VastAdData data, VastErrorCode errorCode) {
        if (data != null) {
            data.errorCode = errorCode;
        }
        final VastError error = new VastError(errorCode);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailed(data, error);
                }
            }
        });
    }
}
