/*
 * Starts a reward video ad request from a fixed endpoint with no params of its own. The shared
 * factory adds every query parameter and returns the unstarted task.
 */
package jp.lorlevik.fluctsdk.media;

import android.content.Context;

import androidx.annotation.Nullable;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.nativead.AdUnit;

public class RewardVideoAdRequestFactory extends AdRequestFactory {

    public AdRequestTask createRequest(
            Context context,
            AdUnit adUnit,
            @Nullable LorlevikAdRequestTargeting targeting) {

        HttpRequest request = new HttpRequest.Builder("https://sh.adserver.example/sdk/a/rv/")
                .build();

        return super.createRequest(context, request, adUnit, targeting);
    }
}
