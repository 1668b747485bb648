/*
 * Defines one link of a chain: each step handles an ad asset set and may pass it on to the step
 * stored in next.
 */
package jp.lorlevik.fluctsdk.nativead;

import androidx.annotation.Nullable;

abstract class ChainStep {
    @Nullable
    protected ChainStep next;

    void setNext(ChainStep next) {
        this.next = next;
    }

    abstract void handle(VideoAdLoader.AdAssets assets);
}
