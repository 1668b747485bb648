// Stand-in for the maio SDK (no ads are shown), designed from LorlevikRewardedVideoMaioManager's
// needs: the events of the zones of one media.
package com.example.maio;

public interface MaioAdsListener {
    void onChangedCanShow(String zoneId, boolean newValue);

    void onOpenAd(String zoneId);

    void onStartedAd(String zoneId);

    void onFinishedAd(int playTime, boolean skipped, int duration, String zoneId);

    void onClosedAd(String zoneId);

    void onClickedAd(String zoneId);

    void onFailed(FailNotificationReason reason, String zoneId);
}
