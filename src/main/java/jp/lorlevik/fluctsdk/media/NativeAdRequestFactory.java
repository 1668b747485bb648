/*
 * Builds the native ad request. It starts from a fixed endpoint with media and protocol params,
 * plus one e_ param per view element carrying the view ID bound for it. It then hands that base
 * request to the shared factory, which appends the unit, device and targeting params.
 */
package jp.lorlevik.fluctsdk.media;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikViewBinder;
import jp.lorlevik.fluctsdk.nativead.AdUnit;

public class NativeAdRequestFactory extends AdRequestFactory {

    public AdRequestTask createRequest(
            Context context,
            AdUnit adUnit,
            LorlevikViewBinder viewBinder,
            @Nullable LorlevikAdRequestTargeting targeting) {

        // The shared createRequest appends the common params after this base request's query.
        return super.createRequest(context, buildRequest(viewBinder), adUnit, targeting);
    }

    @VisibleForTesting
    HttpRequest buildRequest(LorlevikViewBinder viewBinder) {
        // Empty api and ncr_adv values still appear in the URL, as bare api= and ncr_adv=.
        return new HttpRequest.Builder("https://sb.adserver.example/sdk/a/ncr/v1")
                .addParam("protocols", "7")
                .addParam("api", "")
                .addParam("mimes", "video/mp4,video/webm")
                .addParam("ncr_adv", "")
                .addParam("e_title", elementValue(viewBinder, LorlevikViewBinder.Element.TITLE))
                .addParam("e_description", elementValue(viewBinder, LorlevikViewBinder.Element.DESCRIPTION))
                .addParam("e_mainMedia", elementValue(viewBinder, LorlevikViewBinder.Element.MAIN_MEDIA))
                .addParam("e_icon", elementValue(viewBinder, LorlevikViewBinder.Element.ICON))
                .addParam("e_adchoice", elementValue(viewBinder, LorlevikViewBinder.Element.ADCHOICE))
                .addParam("e_buttonLabel", elementValue(viewBinder, LorlevikViewBinder.Element.CTA_LABEL))
                .addParam("e_productName", elementValue(viewBinder, LorlevikViewBinder.Element.PRODUCT_NAME))
                .addParam("e_advertiserName", elementValue(viewBinder, LorlevikViewBinder.Element.ADVERTISER_NAME))
                .build();
    }

    private String elementValue(LorlevikViewBinder viewBinder, LorlevikViewBinder.Element element) {
        // String.valueOf turns the result into text, so a numeric ID is sent in decimal and a null
        // becomes the string null.
        Object value = viewBinder.getViewId(element);
        return String.valueOf(value);
    }
}
