package jp.lorlevik.fluctsdk.nativead;

/**
 * An ad unit: the group id and unit id the ad server knows it by.
 */
public class AdUnit {
    private final String groupId;
    private final String unitId;

    public AdUnit(String groupId, String unitId) {
        this.groupId = groupId;
        this.unitId = unitId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getUnitId() {
        return unitId;
    }
}
