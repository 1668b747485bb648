package com.melvodor.lobi.libnakamap.datastore;

import com.melvodor.lobi.libnakamap.value.UserValue;

/**
 * The signed-in account and its settings, kept on the device.
 */
public final class AccountDatastore {
    static final Datastore STORE = new Datastore("lobi_account.ser");
    private static final String CURRENT_USER = "currentUser";

    private AccountDatastore() {}

    public static UserValue getCurrentUser() {
        return (UserValue) STORE.get(CURRENT_USER);
    }

    /** null signs the user out. */
    public static void setCurrentUser(UserValue user) {
        if (user == null) {
            STORE.remove(CURRENT_USER);
        } else {
            STORE.put(CURRENT_USER, user);
        }
    }

    public static Object getValue(String key) {
        return STORE.get(key);
    }

    public static <T> T getValue(String key, T defaultValue) {
        return STORE.get(key, defaultValue);
    }

    public static void setValue(String key, Object value) {
        STORE.put(key, value);
    }
}
