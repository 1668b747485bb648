/*
 * Models a creative that owns at most one linear part plus lists of non-linear and companion
 * parts. The constructor reads only the UniversalAdId and a creative-view extension, and starts
 * both lists empty. merge folds a second Creative's parts into this one and returns this, so calls
 * can be chained.
 */
package jp.lorlevik.fluctsdk.internal.vast.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import jp.lorlevik.fluctsdk.vast.VastError;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * {@code <Creative>}
 */
public class Creative {
    public Linear linear;
    @NonNull
    public VastError.VastErrorCode errorCode = VastError.VastErrorCode.VAST_ERROR_NO_ERROR;

    public List<NonLinear> nonLinears;
    public List<Companion> companions;

    @Nullable
    public UniversalAdId universalAdId;

    @Nullable
    public CreativeExtension creativeExtension;

    private Creative() {
        // do nothing
    }

    public Creative(Element el) {
        this.nonLinears = new ArrayList<>();
        this.companions = new ArrayList<>();

        {
            Node node =el.getElementsByTagName("UniversalAdId").item(0) ;
            if (node != null) {
                universalAdId = new UniversalAdId((Element) node);
            }
        }

        {
            Node node = el.getElementsByTagName("CreativeExtensions").item(0);
            if (node != null) {
                NodeList nodes =((Element) node).getElementsByTagName("CreativeExtension");
                // An extension is kept only when there is exactly one CreativeExtension and it
                // passes the creativeView check; zero or several leave the field null.
                if (nodes.getLength() == 1) {
                    Node first = nodes.item(0);
                    if (CreativeExtension.isCreativeViewTracking((Element) first)) {
                        creativeExtension = new CreativeExtension((Element) first);
                    }
                }
            }
        }

    }

    /**
     * A null linear adopts the other Creative's Linear object as is, and only two non-null linears
     * go through Linear.merge.
     */
    public Creative merge(Creative model) {
        // linears
        if (linear == null) {
            linear = model.linear;
        } else if (model.linear != null) {
            linear = this.linear.merge(model.linear);
        }

        // When this list is empty it takes the other Creative's list object itself, so both
        // Creatives then share one list. Otherwise the other's items are appended after the
        // existing ones.
        if (nonLinears.isEmpty()) {
            nonLinears = model.nonLinears;
        } else {
            nonLinears.addAll(model.nonLinears);
        }

        if (companions.isEmpty()) {
            companions = model.companions;
        } else {
            companions.addAll(model.companions);
        }

        return this;
    }
}
