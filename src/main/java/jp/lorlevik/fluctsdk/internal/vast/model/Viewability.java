/*
 * Collects the Viewable, NotViewable and ViewUndetermined URL texts into three lists. merge
 * combines them with another instance's lists through VastUtils.mergeLists.
 */
package jp.lorlevik.fluctsdk.internal.vast.model;

import java.util.ArrayList;
import java.util.List;

import jp.lorlevik.fluctsdk.vast.VastUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * {@code <Viewability>}
 */
public class Viewability {

    public List<String> viewable;

    public List<String> notViewable;

    public List<String> viewUndetermined;

    private Viewability() {
        // do nothing
    }

    public Viewability(Element el) {
        viewable = new ArrayList<>();
        notViewable = new ArrayList<>();
        viewUndetermined = new ArrayList<>();

        collectTexts(el, "Viewable", viewable);
        collectTexts(el, "NotViewable", notViewable);
        collectTexts(el, "ViewUndetermined", viewUndetermined);
    }

    /**
     * Appends text in document order to the given list, matching tags at any depth under the
     * element.
     */
    private void collectTexts(Element el, String tagName, List<String> holder) {
        NodeList nodes = el.getElementsByTagName(tagName);
        for (int i=0; i<nodes.getLength(); i++) {
            final Node node = nodes.item(i);
            holder.add(node.getTextContent());
        }
    }

    /**
     * Each of the three lists is replaced by the result of mergeLists, and this object is returned
     * so merges can be chained.
     */
    public Viewability merge(Viewability model) {
        VastUtils merger = new VastUtils();
        this.viewable = merger.mergeLists(this.viewable, model.viewable);
        this.notViewable = merger.mergeLists(this.notViewable, model.notViewable);
        this.viewUndetermined = merger.mergeLists(this.viewUndetermined, model.viewUndetermined);

        return this;
    }
}
