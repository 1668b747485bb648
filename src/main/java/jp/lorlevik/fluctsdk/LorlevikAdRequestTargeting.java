/*
 * Per-request user data. Each field starts null, or false for consent, meaning "not given". The
 * child-directed getters delegate to ChildDirectedConfigs, so with no configs set they report no
 * treatment and no rating.
 */
package jp.lorlevik.fluctsdk;

import androidx.annotation.Nullable;

import java.util.Date;

import jp.lorlevik.fluctsdk.nativead.DeviceInfo;

/**
 * What the app tells the ad server about its user. The gender is sent as its ordinal.
 */
public class LorlevikAdRequestTargeting {
    public enum LorlevikGender {
        UNKNOWN,
        MALE,
        FEMALE
    }

    @Nullable
    private String userId;
    @Nullable
    private Date birthday;
    @Nullable
    private LorlevikGender gender;
    @Nullable
    private Integer age;
    @Nullable
    private ChildDirectedConfigs childDirectedConfigs;
    private boolean underAgeOfConsent;

    public LorlevikAdRequestTargeting() {
    }

    /** True when age, birthday or gender is set. */
    public static boolean isTargetingInfoDefined(LorlevikAdRequestTargeting targeting) {
        // The user id, the child-directed configs and the consent flag are not counted, so a
        // targeting with only a user id set gives false. Passing a null targeting throws
        // NullPointerException.
        return targeting.age != null || targeting.birthday != null || targeting.gender != null;
    }

    public void setUserId(@Nullable String userId) {
        this.userId = userId;
    }

    /** The user id as a SHA-256 hex string, or null when none is set. */
    @Nullable
    public String getHashedUserId() {
        // No getter returns the raw id; it leaves this object only as the hash.
        return userId != null ? DeviceInfo.sha256Hex(userId) : null;
    }

    public void setBirthday(@Nullable Date birthday) {
        this.birthday = birthday;
    }

    @Nullable
    public Date getBirthday() {
        return birthday;
    }

    public void setGender(@Nullable LorlevikGender gender) {
        this.gender = gender;
    }

    @Nullable
    public LorlevikGender getGender() {
        return gender;
    }

    /**
     * The parameter is a primitive, so once an age is set it cannot be cleared back to null
     * through this setter. An age of 0 is stored like any other and then counts as defined.
     */
    public void setAge(int age) {
        this.age = age;
    }

    @Nullable
    public Integer getAge() {
        // Null until setAge has been called.
        return age;
    }

    public void setChildDirectedConfigs(@Nullable ChildDirectedConfigs childDirectedConfigs) {
        this.childDirectedConfigs = childDirectedConfigs;
    }

    @Nullable
    public ChildDirectedConfigs getChildDirectedConfigs() {
        return childDirectedConfigs;
    }

    public boolean isChildDirectedTreatmentRequired() {
        // False whenever no configs were set.
        return ChildDirectedConfigs.isChildDirectedTreatmentRequired(childDirectedConfigs);
    }

    @Nullable
    public MaxAdContentRating getMaxAdContentRating() {
        return ChildDirectedConfigs.getRequiredMaxAdContentRating(childDirectedConfigs);
    }

    public void setUnderAgeOfConsent(boolean underAgeOfConsent) {
        // Kept apart from the child-directed configs; setting one does not change the other.
        this.underAgeOfConsent = underAgeOfConsent;
    }

    public boolean isUnderAgeOfConsent() {
        return underAgeOfConsent;
    }
}
