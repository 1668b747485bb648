/*
 * Builds the shared part of an ad request. It takes a base request already built by a subclass and
 * appends ad unit, app, device and network query parameters. It then adds the child-directed and
 * consent flags and, when allowed, age, birthday and gender from targeting. The result is wrapped
 * in an AdRequestTask that has not been started yet. Targeting decides both which parameters are
 * sent and whether that task later skips the advertising ID.
 */
package jp.lorlevik.fluctsdk.media;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.lorlevik.fluctsdk.ChildDirectedConfigs;
import jp.lorlevik.fluctsdk.LorlevikAdRequestTargeting;
import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.MaxAdContentRating;
import jp.lorlevik.fluctsdk.nativead.AdUnit;
import jp.lorlevik.fluctsdk.nativead.DeviceInfo;

public abstract class AdRequestFactory {

    /**
     * The base request already carries its own query string, and these parameters are appended
     * after it with '&'. Each value is URL-encoded by addParam.
     */
    protected AdRequestTask createRequest(
            Context context,
            HttpRequest adRequest,
            AdUnit adUnit,
            @Nullable LorlevikAdRequestTargeting targeting) {

        // Width and height are the current display's size in pixels, sent as plain decimal
        // strings.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        HttpRequest.Builder requestBuilder = new HttpRequest.Builder(adRequest)
                .addParam("G", adUnit.getGroupId())
                .addParam("u", adUnit.getUnitId())
                .addParam("os", "Android")
                .addParam("sv", "7.1.2")
                .addParam("osv", Build.VERSION.RELEASE)
                .addParam("dm", Build.MODEL)
                .addParam("bundle", context.getPackageName())
                .addParam("ns", DeviceInfo.getNetworkTypeName(context))
                .addParam("loc", Locale.getDefault().toString())
                .addParam("w", String.valueOf(metrics.widthPixels))
                .addParam("h", String.valueOf(metrics.heightPixels))
                .addParam("make", Build.MANUFACTURER)
                .addParam("hwv", Build.PRODUCT)
                .addParam("apv", DeviceInfo.getAppVersionName(context))
                .addParam("mcc", DeviceInfo.getMobileCountryCode(context))
                .addParam("mnc", DeviceInfo.getMobileNetworkCode(context))
                .addParam("adcount", "1");

        // Both defaults stay as they are when targeting is null: no child treatment, so the task
        // may fetch the advertising ID, and no content-rating cap.
        boolean isChildDirected = false;
        @Nullable MaxAdContentRating maxAdContentRating = null;
        if (targeting != null) {
            isChildDirected = ChildDirectedConfigs.isChildDirectedTreatmentRequired(targeting.getChildDirectedConfigs());
            if (isChildDirected) {
                // For a child-directed request, any age, birthday or gender the caller set is
                // dropped, and only a warning is logged.
                if (LorlevikAdRequestTargeting.isTargetingInfoDefined(targeting)) {
                    LorlevikInternalLog.w("AdServerClientFactory", "Targeting info is ignored reason IBA disabled.");
                }
            } else {
                addTargetingParams(requestBuilder, targeting);
            }

            // child and underage are sent on both branches, always as the strings true or false.
            requestBuilder.addParam("child", isChildDirected ? "true" : "false");
            requestBuilder.addParam("underage", targeting.isUnderAgeOfConsent() ? "true" : "false");

            // The rating cap is read whatever the child flag's value.
            maxAdContentRating = ChildDirectedConfigs.getRequiredMaxAdContentRating(targeting.getChildDirectedConfigs());
        } else {
            requestBuilder.addParam("child", "false");
            requestBuilder.addParam("underage", "false");
        }

        if (maxAdContentRating != null) {
            requestBuilder.addParam("rate", maxAdContentRating.label);
        }

        // isChildDirected becomes the task's adIdDisabled flag, so child-directed requests go out
        // without ifa and lmt.
        return new AdRequestTask(context, requestBuilder.build(), isChildDirected);
    }

    @VisibleForTesting
    void addTargetingParams(HttpRequest.Builder request, LorlevikAdRequestTargeting targeting) {
        addAge(request, targeting);
        addBirthday(request, targeting);
        addGender(request, targeting);
    }

    private void addAge(HttpRequest.Builder request, LorlevikAdRequestTargeting targeting) {
        Integer age = targeting.getAge();
        if (age != null) {
            request.addParam("age", String.valueOf(age));
        }
    }

    private void addBirthday(HttpRequest.Builder request, LorlevikAdRequestTargeting targeting) {
        Date birthday = targeting.getBirthday();
        if (birthday != null) {
            request.addParam("birthday", formatBirthday(targeting));
        }
    }

    private String formatBirthday(LorlevikAdRequestTargeting targeting) {
        // Zero-padded year-month-day in ASCII digits, formatted in the device's time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return format.format(targeting.getBirthday());
    }

    private void addGender(HttpRequest.Builder request, LorlevikAdRequestTargeting targeting) {
        LorlevikAdRequestTargeting.LorlevikGender gender = targeting.getGender();
        if (gender != null) {
            // The server receives the enum constant's position, not its name, so the first
            // declared gender is sent as 0. Reordering the constants changes what is sent.
            request.addParam("gender", String.valueOf(gender.ordinal()));
        }
    }
}
