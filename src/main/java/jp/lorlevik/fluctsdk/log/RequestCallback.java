/*
 * Callback that receives a NativeRequest once it has been built.
 */
package jp.lorlevik.fluctsdk.log;

public interface RequestCallback {
    void onBuilt(NativeRequest request);
}
