package com.melvodor.lobi.sdk.chat;

import com.melvodor.lobi.libnakamap.datastore.AccountDatastore;
import com.melvodor.lobi.libnakamap.net.APIRes;
import com.melvodor.lobi.libnakamap.net.CoreAPI;
import com.melvodor.lobi.sdk.LobiCore;
import com.melvodor.lobi.sdk.LobiCoreAPI;
import com.melvodor.lobi.sdk.chat.groups.NakamapGroups;
import com.melvodor.lobi.sdk.net.NakamapApi;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * LobiChatAPI the class providing features of managing group, user and stamp resource with ExId(external id).
 *
 */
public class LobiChatAPI {

    /**
     * post chat to the group.
     *
     * @param exId External id of the group.
     * @param text text to post
     * @param image the image which you want to post as a chat. or null if you don't want to attach image.
     * @param callback callback to the result.
     */
    public static final void postChatWithGroupExternalId(final String exId
            , final String text, final File image, final LobiCoreAPI.APICallback callback) {
        // Every method here follows this order: assertSetup, then the current-user guard. The
        // guard reports an error through the callback when no user is set, and the method returns
        // before any request.
        LobiCore.assertSetup();
        if (LobiCoreAPI.callbackErrorIfCurrentUserNotSet(callback)) {
            return;
        }
        NakamapApi.postChatWithGroupExternalId(exId, text, image, callback);
    }

    /**
     * update the group.
     *
     * @param exId exId of the group which that you want to change.
     * @param name the name of the group which you want to change.
     * @param description that you say to group members.
     * @param callback callback to the result.
     * @see #fetchGroupWithExternalId(String, com.melvodor.lobi.sdk.LobiCoreAPI.APICallback)
     */
    public static final void updateGroupWithExternalId(final String exId
            , final String name, final String description
            , final LobiCoreAPI.APICallback callback) {
        LobiCore.assertSetup();
        if (LobiCoreAPI.callbackErrorIfCurrentUserNotSet(callback)) {
            return;
        }
        NakamapApi.updateGroupWithExternalID(exId, name, description, callback);
    }

    /**
     * get the group detail by exId.
     *
     * @param exId exId of the group that you want to get the detail of.
     * @param callback callback to the result. if failed, the error code is 101.
     */
    public static final void fetchGroupWithExternalId(final String exId
            , final LobiCoreAPI.APICallback callback) {
        LobiCore.assertSetup();
        if (LobiCoreAPI.callbackErrorIfCurrentUserNotSet(callback)) {
            return;
        }
        final Map<String, String> params = new HashMap<String, String>();
        // The guard above ensures a current user exists before its token is read.
        params.put("token", AccountDatastore.getCurrentUser().getToken());
        params.put("group_ex_id", exId);

        // Unlike the other methods this builds its own request. Success reports code 0 with the
        // group's raw JSON. Any error runs the default handling with the app context and then
        // reports 101 with null data.
        CoreAPI.getGroupWithExIdV2(params, new CoreAPI.DefaultAPICallback(LobiCore.sharedInstance().getContext()) {
            public void onGroupFetchedByExId(APIRes.GetGroup response) {
                callback.onResult(0, response.groupJson);
            }

            @Override
            public void onError(int code, String reason) {
                // super runs first so the default error handling happens before the caller sees
                // 101.
                super.onError(code, reason);
                callback.onResult(101, null);
            }

            @Override
            public void onResponse(Object response) {
                onGroupFetchedByExId((APIRes.GetGroup) response);
            }
        });
    }

    /**
     * join the group with the external id, creating it with the name when none exists.
     *
     * @param exId exId of the group to join or create.
     * @param name the name of a group made now; without it an unknown exId fails with 400.
     * @param callback callback to the result: 0 with the group's JSON, or the error code.
     */
    public static final void postGroupJoinWithExId(final String exId, final String name
            , final LobiCoreAPI.APICallback callback) {
        LobiCore.assertSetup();
        if (LobiCoreAPI.callbackErrorIfCurrentUserNotSet(callback)) {
            return;
        }
        NakamapApi.postGroupJoinWithExId(exId, name, callback);
    }

    /**
     * leave the user from the group.
     *
     * @param exId exId of the group which you want to leave from.
     * @param callback callback to the result.
     */
    public static final void partGroupWithExternalId(final String exId
            , final LobiCoreAPI.APICallback callback) {
        LobiCore.assertSetup();
        if (LobiCoreAPI.callbackErrorIfCurrentUserNotSet(callback)) {
            return;
        }
        NakamapApi.partGroupWithExternalID(exId, callback);
    }

    /**
     * get the count of the group which have unread chat.
     *
     * @param callback result callback.
     */
    public static final void getUnreadGroupCount(final LobiCoreAPI.APICallback callback) {
        LobiCore.assertSetup();
        if (LobiCoreAPI.callbackErrorIfCurrentUserNotSet(callback)) {
            return;
        }
        // Without an exId the count covers the user's groups through NakamapGroups. The overload
        // below asks about one group.
        new NakamapGroups().countUnread(callback);
    }

    /**
     *
     * @param exId group exid.
     * @param callback A {@link com.melvodor.lobi.sdk.LobiCoreAPI.APICallback} instance.
     * @see com.melvodor.lobi.sdk.chat.groups.NakamapGroups#countUnread(com.melvodor.lobi.sdk.LobiCoreAPI.APICallback)
     */
    public static final void getUnreadGroupCount(final String exId
            , final LobiCoreAPI.APICallback callback) {
        LobiCore.assertSetup();
        if (LobiCoreAPI.callbackErrorIfCurrentUserNotSet(callback)) {
            return;
        }
        // Counts unread chats of the single group with this external id.
        NakamapApi.getUnreadChatCountWithExternalID(exId, callback);
    }

    /**
     * join the group.
     *
     * @param exId exId of the group the user want to join to.
     * @param inviteToken invite token of the group.
     * @param callback callback to the result.
     */
    public static final void joinGroupWithExternalId(final String exId
            , final String inviteToken, final LobiCoreAPI.APICallback callback) {
        LobiCore.assertSetup();
        if (LobiCoreAPI.callbackErrorIfCurrentUserNotSet(callback)) {
            return;
        }
        NakamapApi.joinGroupWithExternalID(exId, inviteToken, callback);
    }

    /**
     * add multiple users to the group.
     *
     * @param groupExId exId of the group.
     * @param usersExIds exId of users which you want to add to the group.
     * @param callback callback to the result.
     */
    public static final void addGroupMembersWithExternalIds(final String groupExId
            , final List<String> usersExIds
            , final LobiCoreAPI.APICallback callback) {
        LobiCore.assertSetup();
        if (LobiCoreAPI.callbackErrorIfCurrentUserNotSet(callback)) {
            return;
        }
        // The id list is handed over as given. Empty or duplicate ids are not filtered here.
        NakamapApi.addUsersWithExternalIDs(groupExId, usersExIds, callback);
    }

    /**
     * change the another user as the admin of the group.
     *
     * @param groupExId exId of the group which you change admin user.
     * @param newLeaderUserExId exId of the user which you want to change as the admin.
     * @param callback callback to the result.
     * @see #addGroupMembersWithExternalIds(String, List, com.melvodor.lobi.sdk.LobiCoreAPI.APICallback)
     */
    public static final void changeLeaderWithExternalId(final String groupExId
            , final String newLeaderUserExId, final LobiCoreAPI.APICallback callback) {
        LobiCore.assertSetup();
        if (LobiCoreAPI.callbackErrorIfCurrentUserNotSet(callback)) {
            return;
        }
        // Both the group and the new leader are named by external id.
        NakamapApi.changeLeaderWithExternalID(groupExId, newLeaderUserExId, callback);
    }

    /**
     * kick the user from the group.
     *
     * @param groupExId exId of the group which you want to delete user from.
     * @param userExId exId of the user which you want to delete from group.
     * @param callback callback to the result.
     * @see #partGroupWithExternalId(String, com.melvodor.lobi.sdk.LobiCoreAPI.APICallback)
     */
    public static final void kickUserWithExternalId(final String groupExId
            , final String userExId, final LobiCoreAPI.APICallback callback) {
        LobiCore.assertSetup();
        if (LobiCoreAPI.callbackErrorIfCurrentUserNotSet(callback)) {
            return;
        }
        // Removes another member. The current user leaves with partGroupWithExternalId instead.
        NakamapApi.kickUserWithExternalID(groupExId, userExId, callback);
    }

    /**
     * add users as friends of the user.
     *
     * @param exIds external id of users who the user want as friend.
     * @param callback callback to the result.
     */
    public static final void addFriendsWithExternalIds(final List<String> exIds
            , final LobiCoreAPI.APICallback callback) {
        LobiCore.assertSetup();
        if (LobiCoreAPI.callbackErrorIfCurrentUserNotSet(callback)) {
            return;
        }
        NakamapApi.addFriendsWithExternalIDs(exIds, callback);
    }

    /**
     * remove the another user from friends.
     *
     * @param exId external id of the user who user don't want to keep friend.
     * @param callback callback to the result.
     */
    public static final void removeFriendWithExternalId(final String exId
            , final LobiCoreAPI.APICallback callback) {
        LobiCore.assertSetup();
        if (LobiCoreAPI.callbackErrorIfCurrentUserNotSet(callback)) {
            return;
        }
        // Removes one friend, whereas addFriendsWithExternalIds takes a list.
        NakamapApi.removeFriendWithExternalID(exId, callback);
    }

    /**
     * whether the stamp is unlocked or not.
     *
     * @param stampId external id of the stamp.
     * @param callback callback to the result.
     */
    public static final void askUnlockStamp(final String stampId
            , final LobiCoreAPI.APICallback callback) {
        LobiCore.assertSetup();
        if (LobiCoreAPI.callbackErrorIfCurrentUserNotSet(callback)) {
            return;
        }
        // Only asks whether the stamp is unlocked. unlockStamp performs the unlock.
        NakamapApi.askStampUnlocked(stampId, callback);
    }

    /**
     * unlock the stamp for the user by the stamp's external id.
     *
     * @param stampId external id of the stamp.
     * @param callback callback of the result.
     */
    public static final void unlockStamp(final String stampId, final LobiCoreAPI.APICallback callback) {
        LobiCore.assertSetup();
        if (LobiCoreAPI.callbackErrorIfCurrentUserNotSet(callback)) {
            return;
        }
        NakamapApi.unlockStamp(stampId, callback);
    }

    /**
     * delete the group.
     *
     * @param groupExId exId of the group which you want to delete.
     * @param callback result callback.
     * @see #partGroupWithExternalId(String, com.melvodor.lobi.sdk.LobiCoreAPI.APICallback)
     * @see #kickUserWithExternalId(String, String, com.melvodor.lobi.sdk.LobiCoreAPI.APICallback)
     */
    public static final void deleteGroupWithExternalId(final String groupExId
            , final LobiCoreAPI.APICallback callback) {
        LobiCore.assertSetup();
        if (LobiCoreAPI.callbackErrorIfCurrentUserNotSet(callback)) {
            return;
        }
        // Deletes the whole group, unlike partGroupWithExternalId and kickUserWithExternalId,
        // which remove one member.
        NakamapApi.deleteGroupWithExternalID(groupExId, callback);
    }
}
