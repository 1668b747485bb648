/*
 * Base for group list pager pages, told their position when selected.
 */
package com.melvodor.lobi.sdk.chat.activity.group;

import com.melvodor.lobi.libnakamap.components.LobiFragment;

public abstract class GroupPageFragment extends LobiFragment {

	public abstract void onPageSelected(int position);

}
