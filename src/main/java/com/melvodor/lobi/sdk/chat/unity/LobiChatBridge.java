/*
 * Static entry points called from Unity, each addressed by a target game object name and method
 * name, that forward requests to the chat SDK and report results back. Every method except the
 * colour setter calls UnityUtils.checkSetup before any SDK call. Asynchronous calls wrap a
 * callback that treats result code 0 as success and any other code as failure, formats a reply
 * string with the caller's callbackId, and sends it through UnityUtils.unitySendMessage to the
 * given object and method. The listener setters forward raw event strings instead, and the class
 * keeps no state of its own.
 */
package com.melvodor.lobi.sdk.chat.unity;

import com.melvodor.lobi.sdk.LobiCoreAPI;
import com.melvodor.lobi.sdk.chat.LobiChat;
import com.melvodor.lobi.sdk.chat.LobiChatAPI;
import com.melvodor.lobi.sdk.utils.UnityUtils;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;

public class LobiChatBridge
{
	/**
	 * Asks the SDK to add several friends at once, whose ids arrive as one comma-separated string,
	 * and answers with a result-only message.
	 */
	public static void addFriendsWithExternalIds(final String gameObject, final String method,
			final String callbackId, final String csvExternalIds)
	{
		UnityUtils.checkSetup();

		// Splitting "a,b,c" gives a fixed-size list of three ids; trailing empty pieces are
		// dropped, so "a,b," gives two, and "" gives one empty id. A null string fails here,
		// before any request is made.
		LobiChatAPI.addFriendsWithExternalIds(Arrays.asList(csvExternalIds.split(",")), new LobiCoreAPI.APICallback() {
			@Override
			public void onResult(int resultCode, JSONObject jsonObject) {
				String reason;
				// Only code 0 counts as success; any other value, negative included, builds an
				// error reply from the response JSON.
				if (resultCode != 0) {
					reason = UnityUtils.errorMessage(callbackId, resultCode, jsonObject);
				} else {
					reason = UnityUtils.defaultSuccessMessage(callbackId, resultCode);
				}
				// The reply goes to whatever object and method this call named, so one Unity
				// receiver can serve many calls and match replies by callbackId.
				UnityUtils.unitySendMessage(gameObject, method, reason);
			}
		});
	}

	/**
	 * Adds the members in a comma-separated user id list to the group named by its own external
	 * id.
	 */
	public static void addGroupMembersWithExternalIds(final String gameObject, final String method,
			final String callbackId, final String groupExternalId, final String csvUserExternalIds)
	{
		UnityUtils.checkSetup();

		// Only the user list is split on commas; the group id is passed as a single value.
		LobiChatAPI.addGroupMembersWithExternalIds(
				groupExternalId, Arrays.asList(csvUserExternalIds.split(",")), new LobiCoreAPI.APICallback() {

			@Override
			public void onResult(int resultCode, JSONObject jsonObject) {
				String reason;
				if (resultCode != 0) {
					reason = UnityUtils.errorMessage(callbackId, resultCode, jsonObject);
				} else {
					reason = UnityUtils.defaultSuccessMessage(callbackId, resultCode);
				}
				UnityUtils.unitySendMessage(gameObject, method, reason);
			}
		});
	}

	/**
	 * Requests that a stamp be unlocked; on success the reply is built by successMessage, so it
	 * carries the response JSON.
	 */
	public static void askUnlockStamp(final String gameObject, final String method, final String callbackId, String stampId) {
		UnityUtils.checkSetup();

		LobiChatAPI.askUnlockStamp(stampId, new LobiCoreAPI.APICallback() {
			@Override
			public void onResult(int statusCode, JSONObject response) {
				String message;
				if (statusCode != 0) {
					message = UnityUtils.errorMessage(callbackId, statusCode, response);
				} else {
					message = UnityUtils.successMessage(callbackId, statusCode, response);
				}
				UnityUtils.unitySendMessage(gameObject, method, message);
			}
		});
	}

	/**
	 * Hands group leadership to another member, both named by external id.
	 */
	public static void changeLeaderWithExternalId(final String gameObject, final String method,
			final String callbackId, final String groupExternalId, final String userExternalId)
	{
		UnityUtils.checkSetup();

		LobiChatAPI.changeLeaderWithExternalId(groupExternalId, userExternalId, new LobiCoreAPI.APICallback() {
			@Override
			public void onResult(int statusCode, JSONObject resultJson) {
				String reason;
				if(statusCode != 0) {
					reason = UnityUtils.errorMessage(callbackId, statusCode, resultJson);
				} else {
					reason = UnityUtils.defaultSuccessMessage(callbackId, statusCode);
				}

				UnityUtils.unitySendMessage(gameObject, method, reason);
			}
		});
	}

	/**
	 * Goes through LobiChat rather than LobiChatAPI, but replies in the same result-only format.
	 */
	public static void create1on1GroupWithUserExternalId(final String gameObject, final String method,
    										final String callbackId, final String userExternalId)
    {
		UnityUtils.checkSetup();

		LobiChat.create1on1GroupWithUserExternalId(userExternalId, new LobiCoreAPI.APICallback() {
			@Override
			public void onResult(int resultCode, JSONObject jsonObject) {
				String reason;
				if (resultCode != 0) {
					reason = UnityUtils.errorMessage(callbackId, resultCode, jsonObject);
				} else {
					reason = UnityUtils.defaultSuccessMessage(callbackId, resultCode);
				}

				UnityUtils.unitySendMessage(gameObject, method, reason);
			}
		});
    }

    /**
     * Takes the join, limit and visibility ints from the Unity signature but does not use them, so
     * they have no effect on the created group.
     */
    public static void createGroupWithExternalId(final String gameObject, final String method,
			final String callbackId, final String externalId, final String name, final int joinableBy,
			final int membersLimit, final int isPublic)
	{
		// The extra int arguments are ignored
		UnityUtils.checkSetup();

		// The five-argument form runs checkSetup again before it posts the request.
		createGroupWithExternalId(gameObject, method, callbackId, externalId, name);
	}

	/**
	 * Sends the external id and name to postGroupJoinWithExId and reports only whether it
	 * succeeded.
	 */
	public static void createGroupWithExternalId(final String gameObject, final String method,
			final String callbackId, final String externalId, final String name)
	{
		UnityUtils.checkSetup();

		LobiChatAPI.postGroupJoinWithExId(externalId, name, new LobiCoreAPI.APICallback() {
			@Override
			public void onResult(int resultCode, JSONObject jsonObject) {
				String reason;
				if(resultCode != 0) {
					reason = UnityUtils.errorMessage(callbackId, resultCode, jsonObject);
				} else {
					reason = UnityUtils.defaultSuccessMessage(callbackId, resultCode);
				}

				UnityUtils.unitySendMessage(gameObject, method, reason);
			}
		});
	}

	/**
	 * Same request as createGroupWithExternalId, with the message string sent in the name
	 * position, then opens the group's chat on success.
	 */
	public static void createGroupWithGroupExId(final String gameObject, final String method,
			final String callbackId, final String externalId, final String message)
	{
		UnityUtils.checkSetup();

		LobiChatAPI.postGroupJoinWithExId(externalId, message, new LobiCoreAPI.APICallback() {
			
			@Override
			public void onResult(int resultCode, JSONObject jsonObject) {
				
				String reason;
				if(resultCode == 0) {
					reason = UnityUtils.defaultSuccessMessage(callbackId, resultCode);
				} else {
					reason = UnityUtils.errorMessage(callbackId, resultCode, jsonObject);
				}
				
				UnityUtils.unitySendMessage(gameObject, method, reason);
				
				// The peek runs after the reply is sent, and only for code 0, so a failed request
				// never opens a chat.
				if (resultCode == 0) {
					LobiChat.peekChatWithGroupExternalId(externalId);
				}
			}
		});
	}

	/**
	 * Deletes the group with this external id and replies with the result code only.
	 */
	public static void deleteGroupWithExternalId(final String gameObject, final String method,
			final String callbackId, String groupExternalId)
	{
		UnityUtils.checkSetup();

		LobiChatAPI.deleteGroupWithExternalId(groupExternalId, new LobiCoreAPI.APICallback() {
			@Override
			public void onResult(int statusCode, JSONObject response) {
				String message;
				if (statusCode != 0) {
					message = UnityUtils.errorMessage(callbackId, statusCode, response);
				} else {
					message = UnityUtils.defaultSuccessMessage(callbackId, statusCode);
				}
				UnityUtils.unitySendMessage(gameObject, method, message);
			}
		});
	}

	/**
	 * One of the calls whose success reply includes the fetched response JSON, so Unity receives
	 * the group data.
	 */
	public static void fetchGroupWithExternalId(final String gameObject, final String method,
			final String callbackId, String groupExternalId)
	{
		UnityUtils.checkSetup();

		LobiChatAPI.fetchGroupWithExternalId(groupExternalId, new LobiCoreAPI.APICallback() {
			@Override
			public void onResult(int statusCode, JSONObject response) {
				String message;
				if (statusCode != 0) {
					message = UnityUtils.errorMessage(callbackId, statusCode, response);
				} else {
					message = UnityUtils.successMessage(callbackId, statusCode, response);
				}
				UnityUtils.unitySendMessage(gameObject, method, message);
			}
		});
	}

	/**
	 * Without a group id the SDK counts unread groups overall; the count comes back inside the
	 * success JSON.
	 */
	public static void getUnreadGroupCount(final String gameObject, final String method, final String callbackId)
	{
		UnityUtils.checkSetup();

		LobiChatAPI.getUnreadGroupCount(new LobiCoreAPI.APICallback() {
			@Override
			public void onResult(int statusCode, JSONObject response) {
				String message;
				if (statusCode != 0) {
					message = UnityUtils.errorMessage(callbackId, statusCode, response);
				} else {
					message = UnityUtils.successMessage(callbackId, statusCode, response);
				}
				UnityUtils.unitySendMessage(gameObject, method, message);
			}
		});
	}

	/**
	 * Same reply shape as the no-argument overload, but scoped to one group external id.
	 */
	public static void getUnreadGroupCount(final String gameObject, final String method,
			final String callbackId, final String groupExternalId)
	{
		UnityUtils.checkSetup();

		LobiChatAPI.getUnreadGroupCount(groupExternalId, new LobiCoreAPI.APICallback() {
			@Override
			public void onResult(int statusCode, JSONObject response) {
				String message;
				if (statusCode != 0) {
					message = UnityUtils.errorMessage(callbackId, statusCode, response);
				} else {
					message = UnityUtils.successMessage(callbackId, statusCode, response);
				}
				UnityUtils.unitySendMessage(gameObject, method, message);
			}
		});
	}

	/**
	 * Joins the group, passing the message along with the request.
	 */
	public static void joinGroupWithExternalId(final String gameObject, final String method,
			final String callbackId, String groupExternalId, final String message)
	{
		UnityUtils.checkSetup();

		LobiChatAPI.joinGroupWithExternalId(groupExternalId, message, new LobiCoreAPI.APICallback() {
			@Override
			public void onResult(int resultCode, JSONObject jsonObject) {
				String reason;
				if(resultCode != 0) {
					reason = UnityUtils.errorMessage(callbackId, resultCode, jsonObject);
				} else {
					reason = UnityUtils.defaultSuccessMessage(callbackId, resultCode);
				}

				UnityUtils.unitySendMessage(gameObject, method, reason);
			}
		});
	}

	/**
	 * Removes a member from a group; both ids are external ids and neither is split.
	 */
	public static void kickUserWithExternalId(final String gameObject, final String method,
			final String callbackId, String groupExternalId, String memberExternalId)
	{
		UnityUtils.checkSetup();

		LobiChatAPI.kickUserWithExternalId(groupExternalId, memberExternalId, new LobiCoreAPI.APICallback() {
			@Override
			public void onResult(int resultCode, JSONObject jsonObject) {
				String reason;
				if(resultCode != 0) {
					reason = UnityUtils.errorMessage(callbackId, resultCode, jsonObject);
				} else {
					reason = UnityUtils.defaultSuccessMessage(callbackId, resultCode);

				}

				UnityUtils.unitySendMessage(gameObject, method, reason);
			}
		});
	}

	/**
	 * Leaves the group named by this external id.
	 */
	public static void partGroupWithExternalId(final String gameObject, final String method,
			final String callbackId, final String groupExternalId)
	{
		UnityUtils.checkSetup();

		LobiChatAPI.partGroupWithExternalId(groupExternalId, new LobiCoreAPI.APICallback() {
			@Override
			public void onResult(int resultCode, JSONObject jsonObject) {
				String reason;
				if(resultCode != 0) {
					reason = UnityUtils.errorMessage(callbackId, resultCode, jsonObject);
				} else {
					reason = UnityUtils.defaultSuccessMessage(callbackId, resultCode);
				}
				UnityUtils.unitySendMessage(gameObject, method, reason);
			}
		});
	}

	/**
	 * Posts a chat message to a group, with an optional image taken from a file path.
	 */
	public static void postChatWithGroupExternalId(final String gameObject, final String method, final String callbackId,
			String groupExternalId, final String message, String imagePath)
	{
		UnityUtils.checkSetup();

		// A null path means no image; any other string is wrapped as a File with no check here
		// that it exists.
		File imageFile = imagePath == null ? null : new File(imagePath);

		LobiChatAPI.postChatWithGroupExternalId(groupExternalId, message, imageFile, new LobiCoreAPI.APICallback() {
			@Override
			public void onResult(int statusCode, JSONObject response) {
				String reason;
				if(statusCode != 0) {
					reason = UnityUtils.errorMessage(callbackId, statusCode, response);
				} else {
					reason = UnityUtils.defaultSuccessMessage(callbackId, statusCode);
				}

				UnityUtils.unitySendMessage(gameObject, method, reason);
			}
		});
	}

	/**
	 * Shows the group list screen; nothing is sent back to Unity.
	 */
	public static void presentGroupList()
	{
		UnityUtils.checkSetup();

		LobiChat.presentGroupList();
	}
	
	/**
	 * Accepts colour components so the Unity call resolves, but does nothing, and unlike every
	 * other method here it skips checkSetup.
	 */
	public static void setBackGroundCustomColor(float r, float g, float b)
	{
		// No-op
	}

	public static void presentGroupListWithGroupListType(int groupListTypeInt)
	{
		UnityUtils.checkSetup();

		LobiChat.GroupListType groupListType;
		// 0 selects Public; every other value, such as 1, -1 or 7, selects Private.
		switch(groupListTypeInt)
		{
			case 0:
				groupListType = LobiChat.GroupListType.Public;
				break;
			default:
				groupListType = LobiChat.GroupListType.Private;
				break;	
		}
		LobiChat.presentGroupListWithGroupListType(groupListType);
	}

	/**
	 * Takes a single friend id, not a comma-separated list.
	 */
	public static void removeFriendWithExternalId(final String gameObject, final String method,
			final String callbackId, String friendExId) {
		UnityUtils.checkSetup();

		LobiChatAPI.removeFriendWithExternalId(friendExId, new LobiCoreAPI.APICallback() {
			@Override
			public void onResult(int resultCode, JSONObject jsonObject) {
				String reason;
				if (resultCode != 0) {
					reason = UnityUtils.errorMessage(callbackId, resultCode, jsonObject);
				} else {
					reason = UnityUtils.defaultSuccessMessage(callbackId, resultCode);
				}
				UnityUtils.unitySendMessage(gameObject, method, reason);
			}
		});

	}

	/**
	 * The reserved argument is not used. Each app link URL is sent to Unity as-is, without a
	 * callbackId or result code.
	 */
	public static void setAppLinkListener(final String gameObject, final String method, String reserved)
	{
		UnityUtils.checkSetup();

		LobiChat.setAppLinkListener(new LobiChat.AppLinkCallback() {
			@Override
			public void onAppLink(String url) {
				UnityUtils.unitySendMessage(gameObject, method, url);
			}
		});
	}

	/**
	 * "a,b" becomes a two-element array; null is passed to the SDK unchanged instead of being
	 * split.
	 */
	public static void setFriendsList(String csvExternalIds)
	{
		UnityUtils.checkSetup();

		LobiChat.setFriendsList(csvExternalIds == null ? null : csvExternalIds.split(","));
	}

	/**
	 * Each tapped game profile is forwarded as its raw JSON string, without the callbackId
	 * envelope.
	 */
	public static void setGameProfileListener(final String gameObject, final String method)
	{
		UnityUtils.checkSetup();

		LobiChat.setGameProfileListener(new LobiChat.GameProfileCallback() {
			@Override
			public void onClickGameProfile(String profileJson) {
				UnityUtils.unitySendMessage(gameObject, method, profileJson);
			}
		});
	}

	/**
	 * Passes the flag straight to the SDK; no reply is sent.
	 */
	public static void setPrivateChatEnable(boolean privateChatEnable)
	{
		UnityUtils.checkSetup();

		LobiChat.setPrivateChatEnable(privateChatEnable);
	}

	/**
	 * Passes the flag straight to the SDK; no reply is sent.
	 */
	public static void setPublicChatEnable(boolean publicChatEnable)
	{
		UnityUtils.checkSetup();

		LobiChat.setPublicChatEnable(publicChatEnable);
	}

	/**
	 * Unlike askUnlockStamp, success here is reported with defaultSuccessMessage, so the response
	 * JSON is not forwarded.
	 */
	public static void unlockStamp(final String gameObject, final String method, final String callbackId, String stampId) {
		UnityUtils.checkSetup();

		LobiChatAPI.unlockStamp(stampId, new LobiCoreAPI.APICallback() {
			@Override
			public void onResult(int statusCode, JSONObject response) {
				String message;
				if (statusCode != 0) {
					message = UnityUtils.errorMessage(callbackId, statusCode, response);
				} else {
					message = UnityUtils.defaultSuccessMessage(callbackId, statusCode);
				}
				UnityUtils.unitySendMessage(gameObject, method, message);
			}
		});
	}

	/**
	 * Here joinableBy travels as a String straight to the SDK, while the int overload of
	 * createGroupWithExternalId drops its value.
	 */
	public static void updateGroupWithExternalId(final String gameObject, final String method,
			final String callbackId, String groupExternalId, String name, String joinableBy) {

		UnityUtils.checkSetup();

		LobiChatAPI.updateGroupWithExternalId(groupExternalId, name, joinableBy, new LobiCoreAPI.APICallback() {
			@Override
			public void onResult(int statusCode, JSONObject response) {
				String message;
				if (statusCode != 0) {
					message = UnityUtils.errorMessage(callbackId, statusCode, response);
				} else {
					message = UnityUtils.defaultSuccessMessage(callbackId, statusCode);
				}
				UnityUtils.unitySendMessage(gameObject, method, message);
			}
		});
	}
}
