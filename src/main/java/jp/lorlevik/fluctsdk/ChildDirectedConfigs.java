/*
 * Both values are fixed in the constructor. The two static readers accept a null configs, so
 * callers can pass whatever they hold without checking it first.
 */
package jp.lorlevik.fluctsdk;

import androidx.annotation.Nullable;

/**
 * Child-directed treatment of ad requests, with the highest content rating it allows. No
 * configs (null) means no child-directed treatment.
 */
public class ChildDirectedConfigs {
    private final boolean childDirectedTreatmentRequired;
    @Nullable
    private final MaxAdContentRating maxAdContentRating;

    public ChildDirectedConfigs(boolean childDirectedTreatmentRequired,
                                @Nullable MaxAdContentRating maxAdContentRating) {
        this.childDirectedTreatmentRequired = childDirectedTreatmentRequired;
        this.maxAdContentRating = maxAdContentRating;
    }

    public static boolean isChildDirectedTreatmentRequired(@Nullable ChildDirectedConfigs configs) {
        // A null configs gives false, the same as a configs built with false.
        return configs != null && configs.childDirectedTreatmentRequired;
    }

    @Nullable
    public static MaxAdContentRating getRequiredMaxAdContentRating(@Nullable ChildDirectedConfigs configs) {
        // Null both when configs is null and when no rating was given, so callers cannot tell the
        // two cases apart.
        return configs != null ? configs.maxAdContentRating : null;
    }
}
