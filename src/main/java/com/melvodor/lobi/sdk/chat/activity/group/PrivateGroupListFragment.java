/*
 * Shows the current user's private chat groups in a pull-down list, first from the locally stored
 * "private" category and then from a paged network fetch that replaces that store. setLoading runs
 * on the shared executor: it shows the cached groups, pages through the groups API twenty at a
 * time, rewrites the stored category, and posts the items to the UI thread. There, showGroups
 * feeds the adapter and switches the empty footer and create-group header. GroupListAdapter puts
 * invitation items ahead of regular groups sorted newest chat first. Tapping a group opens its
 * chat, and tapping an invitation offers a join dialog.
 */
package com.melvodor.lobi.sdk.chat.activity.group;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvodor.lobi.libnakamap.chatlists.GroupListBaseFragment;
import com.melvodor.lobi.libnakamap.components.CustomDialog;
import com.melvodor.lobi.libnakamap.components.CustomProgressDialog;
import com.melvodor.lobi.libnakamap.components.FramedImageLoader;
import com.melvodor.lobi.libnakamap.components.ListOverScroller;
import com.melvodor.lobi.libnakamap.components.PathRouter;
import com.melvodor.lobi.libnakamap.components.PullDownOverScrollComponent;
import com.melvodor.lobi.libnakamap.datastore.AccountDatastore;
import com.melvodor.lobi.libnakamap.datastore.DatastoreAsyncCallback;
import com.melvodor.lobi.libnakamap.datastore.TransactionDatastore;
import com.melvodor.lobi.libnakamap.datastore.TransactionDatastoreAsync;
import com.melvodor.lobi.libnakamap.net.APIRes;
import com.melvodor.lobi.libnakamap.net.APISync;
import com.melvodor.lobi.libnakamap.net.CoreAPI;
import com.melvodor.lobi.libnakamap.utils.GroupValueUtils;
import com.melvodor.lobi.libnakamap.utils.Log;
import com.melvodor.lobi.libnakamap.utils.TimeUtil;
import com.melvodor.lobi.libnakamap.utils.ViewUtils;
import com.melvodor.lobi.libnakamap.value.CategoryValue;
import com.melvodor.lobi.libnakamap.value.GroupDetailValue;
import com.melvodor.lobi.libnakamap.value.GroupValue;
import com.melvodor.lobi.libnakamap.value.UserValue;
import com.melvodor.lobi.sdk.chat.R;
import com.melvodor.lobi.sdk.utils.EmoticonUtil;
import com.melvodor.lobi.sdk.utils.SDKBridge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrivateGroupListFragment extends GroupListBaseFragment {
	/**
	 * Created in onCreateView; showGroups and updateUnreadCounts read it, so they must not run
	 * before the view exists.
	 */
	private GroupListAdapter groupListAdapter;
	/**
	 * Create-group header row, hidden whenever the group list is empty so the empty footer's own
	 * button is the only one shown.
	 */
	private View headerView;

	/**
	 * Shared by the empty footer's button and the header button; both open the new-group path
	 * marked as not coming from public groups.
	 */
	private View.OnClickListener createGroupClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Bundle args = new Bundle();
			args.putString("path", "/new");
			args.putBoolean("fromPublicGroups", false);
			PathRouter.startPath(args);
		}
	};

	/**
	 * Stores the unread count and the current time under the current user's uid;
	 * updateUnreadCounts calls it on the executor, off the UI thread.
	 */
	private void saveUnreadCounts(boolean hasUnread, int count) {
		final UserValue user = AccountDatastore.getCurrentUser();

		TransactionDatastore.setKKValue("UNREAD_PRIVATE_CHATS_COUNT",
				user.getUid(), count);
		TransactionDatastore
				.setKKValue("LAST_SEEN_UNREAD_PRIVATE_CHATS_AT",
						user.getUid(), System.currentTimeMillis());
	}

	/**
	 * Results are posted from background work and can arrive after the fragment's view is gone, so
	 * it returns before touching the adapter or views.
	 */
	private void showGroups(List<GroupItem> items) {
		if (getView() == null) {
			return;
		}

		groupListAdapter.setGroups(items);

		final boolean empty = items.size() == 0;
		emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
		// The pull-down listener's fades use fillAfter, so a faded-out empty view would stay
		// invisible unless its animation is cleared here.
		emptyView.clearAnimation();
		headerView.setVisibility(empty ? View.GONE : View.VISIBLE);
		// Recounts unread groups after every new list, from the adapter's display items rather
		// than the passed list.
		updateUnreadCounts();
	}

	/**
	 * An item counts as unread when its group's last chat time is later than the lastChatAt held
	 * on the item. For example, group times 500 and 300 against item times 400 and 300 give a
	 * count of 1. With no display items nothing is saved, so the previously stored count stays.
	 */
	private void updateUnreadCounts() {
		final List<GroupItem> groups = groupListAdapter.getDisplayItems();
		if (groups.size() > 0) {
			int count = 0;
			boolean hasUnread = false;
			for (GroupItem item : groups) {
				final GroupDetailValue group = item.group;
				if (group.getLastChatAt() > item.lastChatAt) {
					hasUnread = true;
					count++;
				}
			}
			// Copied into final locals because the anonymous Runnable can only capture effectively
			// final variables.
			final boolean anyUnread = hasUnread;
			final int unreadCount = count;
			CoreAPI.getExecutorService().execute(new Runnable() {
				@Override
				public void run() {
					saveUnreadCounts(anyUnread, unreadCount);
				}
			});
		}
	}

	/**
	 * Asks the datastore for the current user's "private" category and turns its group details
	 * into TYPE_GROUP items. These are posted to the UI thread only while the fragment has an
	 * activity and the items are non-null.
	 */
	private void loadCachedGroups() {
		final DatastoreAsyncCallback cb = new DatastoreAsyncCallback() {
			public void handleCategory(CategoryValue category) {
				final List<GroupItem> items = buildItems(context,
						toPairs(category.getGroupDetails()),
						"TYPE_GROUP");
				if (getActivity() != null && items != null) {
					runOnUiThreadIfAttached(new Runnable() {
						@Override
						public void run() {
							showGroups(items);
						}
					});
				}
			}

			@Override
			public void onResponse(Object o) {
				handleCategory((CategoryValue) o);
			};
		};

		final UserValue user = AccountDatastore.getCurrentUser();
		TransactionDatastoreAsync.getCategory("private", user.getUid(), cb);
	}

	@Override
	protected void refresh() {
		CoreAPI.getExecutorService().submit(new Runnable() {
			@Override
			public void run() {
				loadCachedGroups();
			}
		});
	}

	@Override
	public void onPageSelected(int position) {
		if (getActivity() == null) {
			return;
		}
		if (position == 1) {
		}
	}

	@Override
	public void setLoading(final boolean loading) {
		final UserValue user = AccountDatastore.getCurrentUser();
		// context is only set in onCreateView, so before that this does nothing at all.
		if (context != null) {
			if (loading) {
				showProgressDialog();
			}
			CoreAPI.getExecutorService().submit(new Runnable() {
				@Override
				public void run() {
					try {
						// Load local data first
						loadCachedGroups();

						List<GroupDetailValue> allGroups = new ArrayList<GroupDetailValue>();
						CategoryValue.Builder category = null;
						// Requests pages from 1 with 20 groups each and stops on a null page or
						// one with fewer than 20. For example, 45 groups take pages of 20, 20 and
						// 5. Exactly 40 needs a third request that returns fewer than 20.
						for (int page = 1; true; page++) {

							final Map<String, String> params = new HashMap<String, String>();
							params.put("token", user.getToken());
							params.put("count", String.valueOf(20));
							params.put("page", String.valueOf(page));

							final APIRes.GetGroups res = APISync
									.getGroupsV3(params);
							// The dialog closes after the first page instead of staying up for the
							// whole loop; the finally block covers the failure case.
							if (page == 1 && loading) {
								dismissProgressDialog();
							}
							// Category fields come from the first page's first category, and its
							// group details are replaced with every page's groups after the loop.
							if (category == null) {
								category = new CategoryValue.Builder(
										res.categories.get(0));
							}

							final List<GroupDetailValue> groups = res.categories
									.get(0).getGroupDetails();

							if (groups != null) {
								allGroups.addAll(groups);
							}

							if (groups == null || groups.size() < 20) {
								break;
							}
						}
						category.setGroupDetails(allGroups);

						// Deleting before setting makes the stored category exactly the fetched
						// list, so groups left since the last fetch disappear from the cache.
						TransactionDatastore.deleteCategories(
								"private", user.getUid());
						TransactionDatastore.setCategory(category.build(),
								user.getUid());

						final List<GroupItem> items = buildItems(context,
								toPairs(allGroups),
								"TYPE_GROUP");

						runOnUiThreadIfAttached(new Runnable() {
							@Override
							public void run() {
								// Drops the result if the current account changed while pages were
								// loading, so one user's groups are never shown to another.
								if (AccountDatastore.getCurrentUser().getUid()
										.equals(user.getUid())) {
									showGroups(items);
								}
							}
						});
					} catch (APISync.APISyncException e) {
						e.printStackTrace();
						// On an API failure the list falls back to the stored groups; refresh
						// itself hops back to the executor.
						runOnUiThreadIfAttached(new Runnable() {
							@Override
							public void run() {
								refresh();
							}
						});
					} finally {
						dismissProgressDialog();
					}
				}
			});
		}
	}

	/**
	 * Builds the list in a set order: empty view as footer, then the pull-down header, then the
	 * create-group header. The click handler subtracts that header count to find an adapter index.
	 * It then fills the last-refresh label and starts loading, from the network only when
	 * SDKBridge says so.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (getActivity() == null) {
			return null;
		}
		Log.v("nakamap", "onCreateView");

		// Stored before setLoading and the adapter are created, since both use it.
		this.context = getActivity();

		final View root = inflater.inflate(
				R.layout.lobi_group_list_fragment, container, false);
		listView = (ListView) root.findViewById(R.id.lobi_group_list);

		ViewUtils.hideOverscrollEdge(listView);

		emptyView = inflater.inflate(
				R.layout.lobi_group_list_fragment_empty_view, listView, false);
		emptyView
		.findViewById(R.id.lobi_private_group_list_empty_create_group)
		.setOnClickListener(createGroupClickListener);
		// Added as a footer so the empty message scrolls with the list and reacts to the
		// pull-down.
		listView.addFooterView(emptyView);

		pullDownComponent = new PullDownOverScrollComponent(getActivity());
		listView.addHeaderView(pullDownComponent);

		addBottomPadding();

		overScroller = new ListOverScroller(listView, pullDownComponent);
		overScroller
		.setOnSpringBackListener(new ListOverScroller.OnSpringBackListener() {
			@Override
			public void onSpringBack() {
				updateLastRefresh();
			}
		});

		final Animation fadeOutAnimation = AnimationUtils.loadAnimation(
				getActivity(), android.R.anim.fade_out);
		// fillAfter keeps the faded state once the animation ends; showGroups clears it when a new
		// list arrives.
		fadeOutAnimation.setFillAfter(true);

		final Animation fadeInAnimation = AnimationUtils.loadAnimation(
				getActivity(), android.R.anim.fade_in);
		fadeInAnimation.setFillAfter(true);

		overScroller
		.setOnPullDownListener(new ListOverScroller.OnPullDownListener() {
			// Remembers whether the empty view was last faded in, so each fade starts once per
			// crossing of the threshold rather than on every scroll step.
			private boolean emptyViewShown = true;

			@Override
			public void onPullDown(int scrollY) {
				// Pulling from 0 to 5 fades the empty view out once; returning to 1 or less fades
				// it back in. While the view is gone the flag is reset, so it fades in again the
				// next time it is visible and not pulled.
				if (emptyView.getVisibility() == View.GONE) {
					// skip if the emptyView is not visible
					emptyViewShown = false;
				} else if (scrollY > 1) {
					if (emptyViewShown) {
						emptyView
						.startAnimation(fadeOutAnimation);
						emptyViewShown = false;
					}
				} else {
					if (!emptyViewShown) {
						emptyView
						.startAnimation(fadeInAnimation);
						emptyViewShown = true;
					}
				}
			}
		});

		SDKBridge.decorateGroupList(listView, context, false);

		headerView = inflater.inflate(
				R.layout.lobi_private_group_list_header_view, listView, false);
		headerView.findViewById(R.id.lobi_private_group_list_create_group_button).setOnClickListener(createGroupClickListener);
		listView.addHeaderView(headerView);

		groupListAdapter = new GroupListAdapter(context);
		listView.setAdapter(groupListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Log.v("[groups list fragment]", "onItemClick: " + position);
				// The row position includes every header view, so the header count is removed. A
				// footer tap gives an index of at least getCount and is ignored.
				int index = position - listView.getHeaderViewsCount();
				if (index >= 0 && index < groupListAdapter.getCount()) {
					final GroupDetailValue group = groupListAdapter
							.getItemAt(index).group;
					final GroupItem item = groupListAdapter
							.getItemAt(index);
					if (group != null) {
						if ("TYPE_GROUP".equals(groupListAdapter
								.getItemAt(index).query)) {
							final Bundle args = new Bundle();
							args.putString("path", "/grouplist/chat");
							args.putString("streamHost", group.getStreamHost());
							args.putString("gid", group.getUid());
							PathRouter.startPath(args);
						} else if ("TYPE_INVITED_GROUP".equals(groupListAdapter
								.getItemAt(index).query)) {
							// The invitation text uses the item's userName as the inviter and the
							// group's name.
							final CustomDialog dialog = CustomDialog
									.createTextDialog(
											context,
											getString(
													R.string.lobi_received_an_invitationfrom__single_account,
													item.userName, group.getName()));
							final UserValue user = AccountDatastore.getCurrentUser();
							dialog.setPositiveButton(context.getString(
									R.string.lobi_join_short),
									new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Joining takes two requests: the join POST, then a group
									// fetch for the uid it returns. After that the invitation row
									// is removed, the group detail is stored for the user, and its
									// chat opens.
									dialog.dismiss();
									final Map<String, String> params = new HashMap<String, String>();
									params.put("token", user.getToken());
									params.put("uid", group.getUid());
									final CustomProgressDialog progressDialog = new CustomProgressDialog(context);
									progressDialog.setMessage(context.getString(R.string.lobi_loading_loading));
									CoreAPI.DefaultAPICallback listener = new CoreAPI.DefaultAPICallback(
											context) {
										@Override
										public void onResponse(Object res) {
											handleJoin((APIRes.PostGroupJoinWithGroupUid) res);
										}

										public void handleJoin(
												APIRes.PostGroupJoinWithGroupUid res) {
											super.onResponse(res);
											progressDialog.dismiss();
											if (res.group != null) {
												Map<String, String> params = new HashMap<String, String>();
												params.put("token", user.getToken());
												params.put("uid", res.group.getUid());
												CoreAPI.getGroup(
														params,
														new CoreAPI.DefaultAPICallback(
																context) {
													@Override
													public void onResponse(Object res) {
														handleGroup((APIRes.GetGroup) res);
													}

													public void handleGroup(
															final APIRes.GetGroup res) {
														super.onResponse(res);
														// The adapter change is posted to the UI thread,
														// while the store and path calls below run directly
														// in the callback.
														runOnUiThread(new Runnable() {
															public void run() {
																groupListAdapter
																	.removeInvitation(item);
															}
														});
														GroupValue group = res.group;
														TransactionDatastore
																.setGroupDetail(
																		GroupValueUtils
																				.convertToGroupDetailValue(group),
																		user.getUid());
														Bundle args = new Bundle();
														args.putString(
																"path",
																"/grouplist/chat");
														args.putParcelable(
																"GroupDetailValue",
																GroupValueUtils
																		.convertToGroupDetailValue(group));
														args.putString("gid",
																group.getUid());
														args.putString(
																"streamHost",
																group.getStreamHost());
														// Paths above the root are removed first, so the
														// chat is started with nothing but the root beneath
														// it.
														PathRouter.removePathsGreaterThan("/");
														PathRouter.startPath(args);
													}
												});
											}
										}
									};
									// Dismissed on an error too, not only by a joined group.
									listener.setProgress(progressDialog);
									progressDialog.show();
									CoreAPI.postGroupJoinWithGroupUidV2(
											params, listener);
								}
							});
							// Both the refuse and cancel buttons only dismiss the dialog.
							dialog.setNegativeButton(
									context.getString(R.string.lobi_refuse_group_invitation),
									new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
							dialog.setCancelButton(
									context.getString(android.R.string.cancel),
									new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
							dialog.show();
						}
					}
				}
			}
		});

		// The stored value is shown through its toString inside the lobi_last string; with nothing
		// stored the label is blank.
		Object lastTime = TransactionDatastore.getKKValue("LAST_GROUPS_REFRESH_AT",
				AccountDatastore.getCurrentUser().getUid());
		if (lastTime != null) {
			String lastTimeTxt = getString(R.string.lobi_last,
					lastTime.toString());
			pullDownComponent.getUpdateTextView().setText(lastTimeTxt);
		} else {
			pullDownComponent.getUpdateTextView().setText("");
		}

		setLoading(SDKBridge.groupListFragmentShouldLoadFromNetwork(this));
		return root;
	}

	/**
	 * Holds regular groups and invitations in separate lists and rebuilds the single display list
	 * from them whenever either changes.
	 */
	public static class GroupListAdapter extends BaseAdapter {
		private final Context context;
		private final LayoutInflater inflater;
		/**
		 * Always invitations first, then regular groups; positions from getView and clicks index
		 * this list.
		 */
		private final List<GroupItem> displayItems = new ArrayList<GroupItem>();
		private final List<GroupItem> groupItems = new ArrayList<GroupItem>();
		private final List<GroupItem> invitedItems = new ArrayList<GroupItem>();

		// Sorts by last chat time, newest first
		private final Comparator<GroupItem> chatTimeComparator = new Comparator() {
			// Returns 1 when o1 is older, so with times 100 and 200 the item at 200 sorts first;
			// equal times give 0.
			public int compareByChatTime(GroupItem o1, GroupItem o2) {
				if (o1.group.getLastChatAt() < o2.group.getLastChatAt()) {
					return 1;
				} else if (o1.group.getLastChatAt() > o2.group.getLastChatAt()) {
					return -1;
				} else {
					return 0;
				}
			}

			@Override
			public int compare(Object o1, Object o2) {
				return compareByChatTime((GroupItem) o1, (GroupItem) o2);
			}
		};

		public GroupListAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
		}

		/**
		 * A negative position gives null; a position past the end throws from ArrayList.get.
		 */
		public GroupItem getItemAt(int position) {
			if (position < 0) {
				return null;
			}
			return displayItems.get(position);
		}

		/**
		 * Rebuilds displayItems in invitation-then-group order and notifies the list so it
		 * redraws.
		 */
		public void refreshItems() {
			displayItems.clear();
			if (invitedItems != null && invitedItems.size() > 0) {
				displayItems.addAll(invitedItems);
			}
			if (groupItems != null && groupItems.size() > 0) {
				displayItems.addAll(groupItems);
			}
			notifyDataSetChanged();
		}

		/**
		 * Matching uses equals through List.contains and remove, and nothing is redrawn when the
		 * item is absent.
		 */
		public void removeInvitation(GroupItem item) {
			if (invitedItems.contains(item)) {
				invitedItems.remove(item);
				refreshItems();
			}
		}

		/**
		 * Replaces only the regular groups; invitations are kept.
		 */
		public void setGroups(Collection<GroupItem> groups) {
			groupItems.clear();
			groupItems.addAll(groups);
			// Collections.sort is stable, so groups with equal chat times keep their incoming
			// order.
			Collections.sort(groupItems, chatTimeComparator);
			refreshItems();
		}

		/**
		 * Returns the live list, which the next refreshItems clears and refills.
		 */
		public List<GroupItem> getDisplayItems() {
			return displayItems;
		}

		@Override
		public int getCount() {
			return displayItems.size();
		}

		@Override
		public Object getItem(int position) {
			return getItemAt(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is just its position, so ids change whenever the list is re-sorted.
			return position;
		}

		/**
		 * Reuses rows through the holder stored as the view's tag; each field is reset on every
		 * call, so a recycled row never keeps another group's icon or colours.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater
						.inflate(R.layout.lobi_group_list_item, null);
				convertView.setTag(new GroupListViewHolder(convertView));
			}

			final GroupItem item = getItemAt(position);
			final GroupDetailValue group = item.group;

			final GroupListViewHolder holder = (GroupListViewHolder) convertView
					.getTag();
			holder.icon.loadImage(group.getIcon(), 128);
			holder.icon.setFrame(R.drawable.lobi_frame_list);
			holder.mapIcon.setVisibility(group.isOnline() ? View.VISIBLE : View.GONE);
			holder.title.setText(EmoticonUtil.getEmoticonSpannedText(context, group.getName()));
			holder.time.setText(TimeUtil.getLongTime(group.getLastChatAt()));
			holder.memberNumber.setText(String.valueOf(group.getTotalUsers()));
			holder.onlineNumber.setText(String.valueOf(group.getOnlineUsers()));

			if ("TYPE_GROUP".equals(item.query)) {
				holder.invitedAlertIcon.setVisibility(View.GONE);
				// Uses the same unread rule as updateUnreadCounts. INVISIBLE keeps the alert's
				// space so titles line up across rows.
				if (group.getLastChatAt() > item.lastChatAt) {
					holder.alertIcon.setVisibility(View.VISIBLE);
					holder.alertIcon.setImageResource(R.drawable.lobi_icn_notice);
				} else {
					holder.alertIcon.setVisibility(View.INVISIBLE);
				}
				holder.baseLayout
				.setBackgroundResource(R.drawable.lobi_base_list_selector);
			} else if ("TYPE_INVITED_GROUP".equals(item.query)) {
				holder.invitedAlertIcon.setVisibility(View.VISIBLE);
				holder.alertIcon.setVisibility(View.GONE);
				holder.invitedAlertIcon
				.setImageResource(R.drawable.lobi_icn_invite);
				holder.baseLayout
				.setBackgroundResource(R.drawable.lobi_base_list_invite);
			}
			return convertView;
		}

	}

	/**
	 * Caches each row's child views once when the row is inflated, so getView avoids repeated
	 * lookups.
	 */
	static final class GroupListViewHolder {
		final FramedImageLoader icon;
		final ImageView mapIcon;
		final TextView title;
		final TextView memberNumber;
		final TextView onlineNumber;
		final TextView time;
		final ImageView alertIcon;
		final ImageView invitedAlertIcon;
		final LinearLayout baseLayout;

		GroupListViewHolder(View convertView) {
			icon = (FramedImageLoader) convertView
					.findViewById(R.id.lobi_group_list_icon);
			title = (TextView) convertView.findViewById(R.id.lobi_group_title);
			memberNumber = (TextView) ViewUtils.findViewById(convertView,
					R.id.lobi_group_list_member_number);
			onlineNumber = (TextView) ViewUtils.findViewById(convertView,
					R.id.lobi_group_list_online_number);
			time = (TextView) ViewUtils.findViewById(convertView,
					R.id.lobi_group_list_time);
			alertIcon = (ImageView) ViewUtils.findViewById(convertView,
					R.id.lobi_group_alert);
			invitedAlertIcon = (ImageView) ViewUtils.findViewById(convertView,
					R.id.lobi_group_invited_alert);
			View onlineContainer = convertView
					.findViewById(R.id.lobi_group_list_online_container);
			mapIcon = (ImageView) ViewUtils.findViewById(convertView, R.id.lobi_group_map_ico);
			baseLayout = (LinearLayout) ViewUtils.findViewById(convertView,
					R.id.lobi_group_list_base);
			// The online-count container is hidden in every row, so the online number set in
			// getView never shows.
			onlineContainer.setVisibility(View.GONE);
		}
	}
}
