package com.melvodor.lobi.sdk.chat.activity.group;

/**
 * A page of the group list pager.
 */
public abstract class PageFragment extends GroupPageFragment {
}
