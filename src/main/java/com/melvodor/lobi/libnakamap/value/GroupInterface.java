package com.melvodor.lobi.libnakamap.value;

/**
 * What a row of a group or category list shows.
 */
public interface GroupInterface {
    enum GroupType {
        PRIVATE, PUBLIC
    }

    String getDescription();

    GroupType getGroupType();

    String getIcon();

    String getName();

    String getUid();
}
