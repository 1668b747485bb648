/*
 * Shows the chat group list screen: a tabbed pager of group list pages plus a friend list, an
 * action bar with notifications and a close button, and a game banner. onCreate reads whether
 * public and private chat are enabled, then builds the action bar, the tab and pager
 * (initViewPager), the pages (initGroupPager), the first page and the tutorial, in that order,
 * because each later step uses mViewPager and mAdapter. The tab and the pager keep each other's
 * position in sync through listeners. A broadcast receiver rebuilds the pages on account change
 * and refreshes registered fragments, which it finds by tag. onResume fetches notifications and
 * updates the banner.
 */
package com.melvodor.lobi.sdk.chat.activity.group;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melvodor.lobi.libnakamap.PathRoutedActivity;
import com.melvodor.lobi.libnakamap.cache.CacheManager;
import com.melvodor.lobi.libnakamap.chatlists.FriendListFragment;
import com.melvodor.lobi.libnakamap.chatlists.GroupListBaseFragment;
import com.melvodor.lobi.libnakamap.components.ActionBar;
import com.melvodor.lobi.libnakamap.components.CustomProgressDialog;
import com.melvodor.lobi.libnakamap.components.FixedTab;
import com.melvodor.lobi.libnakamap.components.InterceptableViewPager;
import com.melvodor.lobi.libnakamap.components.PathRouter;
import com.melvodor.lobi.libnakamap.components.PathRouterEventReceiver;
import com.melvodor.lobi.libnakamap.datastore.AccountDatastore;
import com.melvodor.lobi.libnakamap.datastore.AccountDatastoreAsync;
import com.melvodor.lobi.libnakamap.datastore.DatastoreAsyncCallback;
import com.melvodor.lobi.libnakamap.datastore.TransactionDatastore;
import com.melvodor.lobi.libnakamap.utils.DebugAssert;
import com.melvodor.lobi.libnakamap.utils.Log;
import com.melvodor.lobi.libnakamap.utils.NakamapBroadcastManager;
import com.melvodor.lobi.libnakamap.utils.NotificationUtil;
import com.melvodor.lobi.libnakamap.utils.TutorialUtil;
import com.melvodor.lobi.libnakamap.value.StartupConfigValue;
import com.melvodor.lobi.libnakamap.value.UserValue;
import com.melvodor.lobi.sdk.chat.R;
import com.melvodor.lobi.sdk.chat.activity.community.PublicGroupListFragment;
import com.melvodor.lobi.sdk.service.chat.GroupEventManager;
import com.melvodor.lobi.sdk.utils.SDKBridge;
import com.melvodor.lobi.sdk.view.GamePageBannerView;

import java.util.ArrayList;
import java.util.List;

public class GroupListActivity extends PathRoutedActivity {

	/*
	 * Public constants
	 */
	public static final String PATH_GROUP_LIST = "/grouplist";
	public static final String ON_ACCEPT_TERMS_OF_USE = "onAcceptTermsOfUse";

	/*
	 * Protected constants
	 */
	protected static final String TAG = "[groups]";

	/*
	 * Package fields
	 */
	Context mContext;
	/**
	 * Assigned in initViewPager; initGroupPager, selectInitialPage and showTutorialWindow all use
	 * it, so they must run after that.
	 */
	InterceptableViewPager mViewPager;
	ActionBar.TextButton mNotificationActionBarButton;
	UserValue mUser;
	/**
	 * Created empty in initViewPager and filled by initGroupPager; setActionBarTitle and the page
	 * listener read it.
	 */
	GroupPagerAdapter mAdapter;

	public static final String EXTRA_AUTO_BIND_USER = "auto_bind_user";
	public static final String EXTRA_AFTER_SIGNUP = "after_signup";
	public static final String ACTION_REFRESH = "com.melvodor.lobi.libnakamap.activity.group.REFRESH";
	/**
	 * Derived from the class name, e.g.
	 * "com.melvodor.lobi.sdk.chat.activity.group.GroupListActivity.GROUP_LIST_REFRESHED".
	 */
	public static final String GROUP_LIST_REFRESHED = GroupListActivity.class
			.getCanonicalName() + ".GROUP_LIST_REFRESHED";
	public static final String EXTRA_OPEN_NOTIFICATION = "open_notification";
	public static final String EXTRA_OPEN_PRIVATE_TAB = "open_private_tab";

	/*
	 * Private fields
	 */
	private FixedTab mTab;
	private ActionBar mActionBar;
	/**
	 * One-shot flag from EXTRA_OPEN_NOTIFICATION, cleared on first use so that the popup opens
	 * once even though onResume fetches notifications again.
	 */
	private boolean mOpenNotification;
	/**
	 * Overwritten in onCreate, set back to true on account change, and read by fragments through
	 * shouldLoadFromNetwork.
	 */
	private boolean mShouldLoadFromNetwork = true;
	/**
	 * Both flags default to true when the datastore has no value; if both are false, the page and
	 * tab setup fall to the same branch as when both are true.
	 */
	private boolean mIsPublicEnabled;
	private boolean mIsPrivateEnabled;
	private CustomProgressDialog mProgressDialog;

	/**
	 * Tags of fragments added by registerListener; refresh looks them up again, so a fragment gone
	 * from the manager is skipped.
	 */
	private ArrayList<String> mFragmentTagList = new ArrayList<String>();

	/**
	 * Besides the base actions, listens for PathRouter.ACTIVITY_ONCREATE and
	 * ON_ACCEPT_TERMS_OF_USE.
	 */
	private final PathRouterEventReceiver mPathRouterEventReceiver = new PathRouterEventReceiver(
			this) {
		@Override
		protected void addActions(final IntentFilter pFilter) {
			super.addActions(pFilter);
			pFilter.addAction(PathRouter.ACTIVITY_ONCREATE);
			pFilter.addAction(ON_ACCEPT_TERMS_OF_USE);
		}
	};

	/**
	 * BroadcastReceiver
	 */
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// This literal must match the action added to the filter in onCreate, or account
			// changes are never delivered.
			if ("com.melvodor.lobi.libnakamap.activity.group.ON_ACCOUNT_CHANGE".equals(action)) {
				onAccountChange();
			} else if (ACTION_REFRESH.equals(action)) {
				refresh();
			}
		}
	};

	/**
	 * 通知の情報を取得する
	 */
	private void getNotificationsFromServer() {
		mActionBar.getNotifications(NotificationUtil.NotificationSDKType.ChatSDK, null);

		if (mOpenNotification) {
			Log.i(TAG, "open notification");
			mOpenNotification = false;
			// The popup is opened from a runnable posted to the button's queue, so it runs after
			// the current UI work.
			mNotificationActionBarButton.post(new Runnable() {
				@Override
				public void run() {
					mActionBar
							.openNotificationPopup(NotificationUtil.NotificationSDKType.ChatSDK);
				}
			});
		}
	}

	/**
	 * グループページャーのFragmentを設定する
	 */
	private void initGroupPager() {
		// Page order: public only gives [Public, Friend], private only gives [Private, Friend],
		// and otherwise [Private, Public, Friend]; the friend list is always last.
		List<GroupPageFragment> list = new ArrayList<GroupPageFragment>();

		if (mIsPublicEnabled && !mIsPrivateEnabled) {
			// 公開のみの場合
			list.add(new PublicGroupListFragment());
		} else if (!mIsPublicEnabled && mIsPrivateEnabled) {
			// 非公開のみの場合
			list.add(new PrivateGroupListFragment());
		} else {
			// 両方の場合
			list.add(new PrivateGroupListFragment());
			list.add(new PublicGroupListFragment());
		}
		list.add(FriendListFragment.newInstance());

		mAdapter.setFragments(list);
		// A limit equal to the page count keeps every page alive while off screen.
		mViewPager.setOffscreenPageLimit(list.size());
	}

	/**
	 * ViewPagerを設定する
	 */
	private void initViewPager() {
		mViewPager = (InterceptableViewPager) findViewById(R.id.lobi_sample_view_pager);
		final FixedTab threeTab = (FixedTab) findViewById(R.id.lobi_fixed_tab_three_tab);
		final FixedTab publicDisableTab = (FixedTab) findViewById(R.id.lobi_fixed_tab_public_disable);
		final FixedTab privateDisableTab = (FixedTab) findViewById(R.id.lobi_fixed_tab_private_disable);

		// Exactly one of the three tab layouts is shown: public only shows privateDisableTab,
		// private only shows publicDisableTab, and otherwise threeTab; mTab points at the visible
		// one.
		if (mIsPublicEnabled && !mIsPrivateEnabled) {
			// 公開のみの場合
			threeTab.setVisibility(View.GONE);
			publicDisableTab.setVisibility(View.GONE);
			privateDisableTab.setVisibility(View.VISIBLE);
			mTab = privateDisableTab;
		} else if (!mIsPublicEnabled && mIsPrivateEnabled) {
			// 非公開のみの場合
			threeTab.setVisibility(View.GONE);
			publicDisableTab.setVisibility(View.VISIBLE);
			privateDisableTab.setVisibility(View.GONE);
			mTab = publicDisableTab;
		} else {
			// 両方の場合
			threeTab.setVisibility(View.VISIBLE);
			publicDisableTab.setVisibility(View.GONE);
			privateDisableTab.setVisibility(View.GONE);
			mTab = threeTab;
		}

		mTab.setPosition(0);
		// Tapping a tab moves the pager; the page listener below moves the tab back, so both stay
		// at the same position.
		mTab.setOnPositionChangeListener(new FixedTab.OnPositionChangeListener() {
			@Override
			public void onPositionChange(int position) {
				mViewPager.setCurrentItem(position);
			}
		});

		mViewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrollStateChanged(int state) {
					}

					@Override
					public void onPageScrolled(int position, float positionOffset,
							int positionOffsetPixels) {
					}

					@Override
					public void onPageSelected(int position) {
						mTab.setPosition(position);
						// The selected page is told its position, and the title follows the page.
						mAdapter.getFragment(position).onPageSelected(position);
						setActionBarTitle(position);
					}
				});

		// The adapter starts with no pages; initGroupPager supplies them.
		mAdapter = new GroupPagerAdapter(getSupportFragmentManager());
		mViewPager.setCurrentItem(1);
		mViewPager.setAdapter(mAdapter);
	}

	/**
	 * 公開と非公開を考慮して、初回で表示するタブを選択する
	 */
	private void selectInitialPage() {
		int selectPosition = 0;

		// Example: both enabled and no EXTRA_OPEN_PRIVATE_TAB gives pages [Private, Public,
		// Friend], public index 1, and the lobi_public_groups title.
		if (mIsPublicEnabled && !mIsPrivateEnabled) {
			// 公開のみの場合
			selectPosition = mAdapter.getPublicTabIndex();
		} else if (!mIsPublicEnabled && mIsPrivateEnabled) {
			// 非公開のみの場合
			selectPosition = mAdapter.getPrivateTabIndex();
		} else {
			// 両方の場合
			if (getIntent().getBooleanExtra(EXTRA_OPEN_PRIVATE_TAB, false)) {
				// 指定された場合は,初期選択をPrivateグループにする
				selectPosition = mAdapter.getPrivateTabIndex();
			} else {
				selectPosition = mAdapter.getPublicTabIndex();
			}
		}

		mViewPager.setCurrentItem(selectPosition);

		setActionBarTitle(selectPosition);
	}

	/*
	 * Private methods
	 */
	/**
	 * ActionBarを設定する
	 */
	private void setActionBar() {
		DebugAssert.assertNotNull(mActionBar);
		// ActionBarのボタンを削除する
		mActionBar.removeAllActionBarButton();

		// ActionBarに通知ボタンを配置する
		setActionBarNotice();
	}

	/**
	 * ActionBarに通知ボタンを配置する
	 */
	private void setActionBarNotice() {
		DebugAssert.assertNotNull(mActionBar);

		mNotificationActionBarButton = mActionBar
				.setupNotifications(NotificationUtil.NotificationSDKType.ChatSDK);

		// 閉じるボタン
		ActionBar.Button btn = new ActionBar.Button(mContext);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn.setIconImage(R.drawable.lobi_action_bar_close_selector);
		mActionBar.addActionBarButtonWithSeparator(btn);
	}

	private void setActionBarTitle(int position) {
		ActionBar.TitleOnlyContent content = (ActionBar.TitleOnlyContent) mActionBar.getContent();
		int titleResId;

		// An index of -1 matches no real position, so with public only ([Public, Friend]) position
		// 1 falls through to the friend list title.
		if (position == mAdapter.getPrivateTabIndex()) {
			titleResId = R.string.lobi_chat_private_group;
		} else if (position == mAdapter.getPublicTabIndex()) {
			titleResId = R.string.lobi_public_groups;
		} else {
			titleResId = R.string.lobi_friend_list;
		}
		content.setText(this.getString(titleResId));
	}

	private void updateGamePageBanner() {
		// Reads the startup config asynchronously; a null result leaves the banner as it is.
		AccountDatastoreAsync.getValue("startupConfig",
				new DatastoreAsyncCallback() {
					@Override
					public void onResponse(Object res) {
						StartupConfigValue config = (StartupConfigValue) res;

						if (config != null) {
							final StartupConfigValue.CoreConfig.Game game = config
									.getCoreConfig().game;
							final GamePageBannerView bannerView = (GamePageBannerView) findViewById(R.id.lobi_game_page_banner_view);
							// The banner is shown only when bindBanner returns true and is hidden
							// otherwise.
							bannerView.post(new Runnable() {
								@Override
								public void run() {
									if (bannerView.bindBanner(game.uid, game.icon,
											game.appName)) {
										bannerView.setVisibility(View.VISIBLE);
									} else {
										bannerView.setVisibility(View.GONE);
									}
								}
							});
						}
					}
				});
	}

	/**
	 * アカウント変更コールバック
	 */
	protected void onAccountChange() {
		// setFragments gives the new pages fresh item ids, so the pager builds new fragments
		// rather than reusing the old ones.
		mShouldLoadFromNetwork = true;

		initGroupPager();
		selectInitialPage();
		getNotificationsFromServer();
		showTutorialWindow(null);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Passes the receiver so the base activity handles the path router events added above.
		super.onCreate(savedInstanceState, mPathRouterEventReceiver);

		setContentView(R.layout.lobi_group_list_activity);

		mUser = AccountDatastore.getCurrentUser();
		mActionBar = (ActionBar) findViewById(R.id.lobi_action_bar);
		DebugAssert.assertNotNull(mActionBar);

		mContext = this;
		mIsPublicEnabled = TransactionDatastore.getValue(
				"publicChatEnabled", true);
		mIsPrivateEnabled = TransactionDatastore.getValue(
				"privateChatEnabled", true);
		// Loads from the network right after signup or when the current user is not the default
		// one.
		mShouldLoadFromNetwork = getIntent().getBooleanExtra(
				EXTRA_AFTER_SIGNUP, false)
				|| !AccountDatastore.getCurrentUser().isDefault();
		Log.v("nakamap [load_from_network",
				"EXTRA_AFTER_SIGNUP: "
						+ getIntent().getBooleanExtra(EXTRA_AFTER_SIGNUP,
								false));
		Log.v("nakamap [load_from_network]", "mShouldLoadFromNetwork: "
				+ mShouldLoadFromNetwork);

		mOpenNotification = getIntent().getBooleanExtra(
				EXTRA_OPEN_NOTIFICATION, false);
		UserValue autoBindUser = getIntent().getParcelableExtra(
				EXTRA_AUTO_BIND_USER);

		// Order matters: the action bar must exist before titles are set, and the adapter must
		// exist before pages are filled and selected.
		setActionBar();
		initViewPager();
		initGroupPager();
		selectInitialPage();
		showTutorialWindow(autoBindUser);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.melvodor.lobi.libnakamap.activity.group.ON_ACCOUNT_CHANGE");
		filter.addAction(ACTION_REFRESH);
		// Unregistered in onDestroy.
		NakamapBroadcastManager.getInstance(this).registerReceiver(
				mBroadcastReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		NakamapBroadcastManager.getInstance(this).unregisterReceiver(
				mBroadcastReceiver);
		SDKBridge.onGroupListActivityDestroy();
		super.onDestroy();

	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();

		SDKBridge.updateLastSeenAt();

		// Group event polling stays stopped while this screen is in front.
		GroupEventManager.getManager(getApplicationContext()).stopPolling();

		// 再開時
		getNotificationsFromServer();
		updateGamePageBanner();
	}

	@Override
	protected void onStop() {
		CacheManager.startSyncCache();
		super.onStop();
	}

	/**
	 * データの再取得を行う.
	 */
	public void refresh() {
		// Fragments that are no longer found by their tag are skipped.
		for (String tag : mFragmentTagList) {
			GroupListBaseFragment fragment = (GroupListBaseFragment) getSupportFragmentManager()
					.findFragmentByTag(tag);
			if (fragment != null) {
				fragment.updateLastRefresh();
			}
		}
	}

	public void registerListener(GroupListBaseFragment fragment) {
		mFragmentTagList.add(fragment.getTag());
	}

	public boolean shouldLoadFromNetwork() {
		return mShouldLoadFromNetwork;
	}

	/**
	 * チュートリアルウィンドウの表示を行う.
	 * @param autoBindUser アカウント変更時の変更先アカウント
	 */
	public void showTutorialWindow(UserValue autoBindUser) {
		// The tutorial applies only to the default user. The first time an account to bind is
		// given, the hint is only marked shown and the page is left alone; in every other case, a
		// new user who has not joined a public group is moved to page 1, which is the public list
		// when both kinds are enabled and the friend list otherwise.
		if (AccountDatastore.getCurrentUser().isDefault()) {
			boolean hintShown = TutorialUtil
					.getIsShown("ACCOUNT_CHANGE_HINT_SHOWN");
			// 共通: 一回だけ
			// 01. 変更先アカウントがある場合はヒントを表示済みにする
			if (autoBindUser != null && !hintShown) {
				TutorialUtil
						.setIsShown("ACCOUNT_CHANGE_HINT_SHOWN");
			} else {
				// 02. 新ユーザが公開グループに未参加の場合は2ページ目を表示する
				if (!TutorialUtil
						.getIsShownForNewUser("JOINED_PUBLIC_GROUP")) {
					mViewPager.setCurrentItem(1);
				}
			}
		}
	}

	public void unregisterListener(GroupListBaseFragment fragment) {
		// ArrayList.remove drops only the first matching tag.
		mFragmentTagList.remove(fragment.getTag());
	}

	public static class GroupPagerAdapter extends FragmentPagerAdapter {
		/**
		 * The pages in the order shown; replaced as a whole by setFragments.
		 */
		private List<GroupPageFragment> fragments = new ArrayList<GroupPageFragment>();
		/** Item id of the first page; item ids name the pages' fragments in the manager. */
		private long firstItemId = 0;

		public GroupPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public int getPrivateTabIndex() {
			// Returns the first PrivateGroupListFragment position, or -1 if there is none.
			for (int i = 0; i < fragments.size(); i++) {
				Fragment fragment = getFragment(i);
				if (fragment instanceof PrivateGroupListFragment) {
					return i;
				}
			}
			return -1;
		}

		public GroupPageFragment getFragment(int index) {
			return fragments.get(index);
		}

		public void setFragments(List<GroupPageFragment> fragments) {
			// The list is kept, not copied; notifyDataSetChanged makes the pager reload every
			// page. The new pages take ids past the old ones, so none is taken for an old fragment.
			firstItemId += this.fragments.size();
			this.fragments = fragments;
			notifyDataSetChanged();
		}

		public int getPublicTabIndex() {
			// Returns the first PublicGroupListFragment position, or -1 if there is none.
			for (int i = 0; i < fragments.size(); i++) {
				Fragment fragment = getFragment(i);
				if (fragment instanceof PublicGroupListFragment) {
					return i;
				}
			}
			return -1;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return getFragment(position);
		}

		@Override
		public long getItemId(int position) {
			// Offsetting by firstItemId keeps ids from an earlier page set from naming the new
			// fragments.
			return firstItemId + position;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged.
			return POSITION_NONE;
		}
	}
}
