package com.melvodor.lobi.libnakamap.value;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A chat user as the server sends it: {"uid", "ex_id", "name", "icon", "token" (own user only), "is_default"}.
 */
public class UserValue implements Parcelable, Serializable {
    private final String uid;
    private final String name;
    private final String icon;
    private final String token;
    private final boolean isDefault;
    private String exId;

    public UserValue(JSONObject json) {
        this(json.optString("uid"), json.optString("name"), json.optString("icon"),
                json.optString("token", null), json.optBoolean("is_default"));
        exId = json.optString("ex_id", null);
    }

    public UserValue(String uid, String name, String icon, String token, boolean isDefault) {
        this.uid = uid;
        this.name = name;
        this.icon = icon;
        this.token = token;
        this.isDefault = isDefault;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    /** The id that the game gives this user, or null. */
    public String getExId() {
        return exId;
    }

    public String getToken() {
        return token;
    }

    /** True for the account the SDK made by itself at sign-in, not yet bound by the user. */
    public boolean isDefault() {
        return isDefault;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(name);
        dest.writeString(icon);
        dest.writeString(token);
        dest.writeInt(isDefault ? 1 : 0);
        dest.writeString(exId);
    }

    public static final Parcelable.Creator<UserValue> CREATOR = new Parcelable.Creator<UserValue>() {
        @Override
        public UserValue createFromParcel(Parcel in) {
            UserValue user = new UserValue(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readInt() == 1);
            user.exId = in.readString();
            return user;
        }

        @Override
        public UserValue[] newArray(int size) {
            return new UserValue[size];
        }
    };
}
