// Holds a stand-in: signIn below stands in for the sign-in service (see the class comment).
package com.melvodor.lobi.sdk;

import android.content.Context;

import com.melvodor.lobi.libnakamap.datastore.AccountDatastore;
import com.melvodor.lobi.libnakamap.datastore.TransactionDatastore;
import com.melvodor.lobi.libnakamap.net.APISync;
import com.melvodor.lobi.libnakamap.net.CoreAPI;
import com.melvodor.lobi.libnakamap.net.Endpoint;
import com.melvodor.lobi.libnakamap.utils.Log;
import com.melvodor.lobi.libnakamap.value.StartupConfigValue;
import com.melvodor.lobi.libnakamap.value.UserValue;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * The chat SDK's setup: the app context that the SDK works in, and the current user.
 * Sign-in (signIn below) is a stand-in for the real sign-in service: on setup with no current user
 * it fetches a new user with its token from Endpoint.postAPIFetchToken() and keeps that user, the
 * sign-up time and the startup config that come with it.
 */
public final class LobiCore {
    private static final LobiCore INSTANCE = new LobiCore();
    private volatile Context context;

    private LobiCore() {}

    public static LobiCore sharedInstance() {
        return INSTANCE;
    }

    /** The application context given at setup, or null before it. */
    public Context getContext() {
        return context;
    }

    /** Keeps the app context and, when no user is signed in, signs one in (waiting for it). */
    public static synchronized void setup(Context context) {
        INSTANCE.context = context.getApplicationContext();
        if (!isSignedIn()) {
            try {
                CoreAPI.getExecutorService().submit(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        signIn();
                        return null;
                    }
                }).get();
            } catch (Exception e) {
                Log.w("nakamap-sdk", "sign-in failed: " + e);
            }
        }
    }

    private static void signIn() throws Exception {
        JSONObject json = APISync.request("POST", Endpoint.postAPIFetchToken(), new HashMap<String, String>(), null);
        JSONObject config = json.optJSONObject("startup_config");
        if (config != null) {
            AccountDatastore.setValue("startupConfig", new StartupConfigValue(config));
        }
        TransactionDatastore.setKKValue("SIGNUP", "LAST_SIGNUP", System.currentTimeMillis());
        AccountDatastore.setCurrentUser(new UserValue(json.getJSONObject("user")));
    }

    public static void assertSetup() {
        if (INSTANCE.context == null) {
            throw new IllegalStateException("LobiCore.setup(Context) has not been called");
        }
    }

    public static boolean isSignedIn() {
        return AccountDatastore.getCurrentUser() != null;
    }
}
