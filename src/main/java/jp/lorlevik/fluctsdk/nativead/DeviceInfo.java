/*
 * Gathers device and app facts: app version, carrier codes, network type, free storage, a
 * user-agent string, a memory budget for the bitmap cache, the content view holding a given view,
 * and a SHA-256 hex helper. All methods are static. The only shared state is the cached user
 * agent, which either init method fills once and getUserAgent reads. The version, carrier, network
 * and hash lookups return an empty string rather than null when data is missing.
 */
package jp.lorlevik.fluctsdk.nativead;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceInfo {

    private static final String TAG = DeviceInfo.class.getSimpleName();

    private static volatile String userAgent;

    private DeviceInfo() {}

    public static String getAppVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        // Stays empty when the package is not found or has no versionName.
        String appVersionName = "";
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            if (packageInfo.versionName != null) {
                appVersionName = packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return appVersionName;
    }

    public static String getMobileCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The operator string is the MCC followed by the MNC, so "12345" yields MCC "123" here and
        // MNC "45" below.
        String networkOperator = tm.getNetworkOperator();
        if (networkOperator.length() < 3) {
            return "";
        }
        return networkOperator.substring(0, 3);
    }

    public static String getMobileNetworkCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = tm.getNetworkOperator();
        // Exactly three characters means an MCC with no MNC, so "" is returned.
        if (networkOperator.length() <= 3) {
            return "";
        }
        return networkOperator.substring(3);
    }

    public static String getNetworkTypeName(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // Only a connected active network counts; an absent or disconnected one gives "".
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                String typeName = activeNetworkInfo.getTypeName();
                if (typeName != null) {
                    return typeName;
                }
            }
        }
        return "";
    }

    @WorkerThread
    public static float getAvailableStorageGb() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        // Example: 5,000,000 free blocks of 4096 bytes is about 19.0735 GiB; times 100 rounds to
        // 1907, giving 19.07.
        float blockSize = statFs.getBlockSize();
        // bytes to gigabytes, rounded to two decimals
        return Math.round(statFs.getAvailableBlocks() * blockSize / 1073741824f * 100) / 100f;
    }

    public static String getAvailableStorageLabel() {
        // Reads storage synchronously, e.g. "19.07gb", so it shares getAvailableStorageGb's
        // worker-thread need.
        return getAvailableStorageGb() + "gb";
    }

    public static String getUserAgent() {
        // Until an init method has stored a value, the fixed fallback string is returned.
        return DeviceInfo.userAgent != null ? DeviceInfo.userAgent : "AcmeSDK.7.1.2";
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @WorkerThread
    public static void initUserAgent(Context context) {
        if (userAgent == null) {
            synchronized (DeviceInfo.class) {
                // The SDK check repeats the annotation at run time; below API 17 the field stays
                // null. An exception stores the fallback, so later calls never retry.
                if (userAgent == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    try {
                        userAgent = WebSettings.getDefaultUserAgent(context);
                    } catch (Exception e) {
                        userAgent = "AcmeSDK.7.1.2";
                    }
                }
            }
        }
    }

    @UiThread
    public static void initUserAgentWebView(Context context) {
        if (userAgent == null) {
            synchronized (DeviceInfo.class) {
                if (userAgent == null) {
                    try {
                        // Same one-time assignment as initUserAgent, but a WebView is built, which
                        // must happen on the main thread; whichever init runs first wins.
                        userAgent = new WebView(context).getSettings().getUserAgentString();
                    } catch (Exception e) {
                        userAgent = "AcmeSDK.7.1.2";
                    }
                }
            }
        }
    }

    public static int getMemoryCacheSize(Context context) {
        int maxSize = 30 * 1024 * 1024; // 30MB fixed value

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            // Without an ActivityManager the 30 MB cap is used as is.
            return maxSize;
        }

        boolean isLargeHeap = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
        int memoryClass = isLargeHeap ? activityManager.getLargeMemoryClass() : activityManager.getMemoryClass();
        // memoryClass is in megabytes and an eighth of it becomes the budget. For example, 192
        // gives 24 MB, 100 gives 12 MB after integer division, and 512 gives 64 MB, which min caps
        // to 30 MB.
        int deviceBasedSize = (memoryClass / 8) * 1024 * 1024;

        return Math.min(maxSize, deviceBasedSize);
    }

    public static View findContentView(Context context, @Nullable View view) {
        // The activity's content view wins; the root-derived one is used only when the context is
        // not an Activity.
        View realContentView = findActivityContentView(context);
        View contentView = findRootContentView(view);
        return realContentView != null ? realContentView : contentView;
    }

    @Nullable
    public static View findActivityContentView(Context context) {
        Window window = null;
        // Non-Activity contexts such as the application context have no window here, so null is
        // returned.
        if (context instanceof Activity) {
            window = ((Activity) context).getWindow();
        } else {
            return null;
        }
        return window.getDecorView().findViewById(android.R.id.content);
    }

    @Nullable
    public static View findRootContentView(@Nullable View view) {
        View contentView = null;
        if (view != null) {
            View rootView = view.getRootView();
            if (rootView != null) {
                contentView = rootView.findViewById(android.R.id.content);
                // A root without an android.R.id.content child is returned itself; a null view
                // gives null.
                if (contentView == null) {
                    contentView = rootView;
                }
            }
        }
        return contentView;
    }

    public static String sha256Hex(String message) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Without SHA-256 support the result is "" instead of an exception.
            return "";
        }
        // The text is encoded with the platform default charset.
        md.update(message.getBytes());
        StringBuilder builder = new StringBuilder();
        for (byte b : md.digest()) {
            // Each byte becomes two lowercase hex digits, negative ones included (-1 gives "ff"),
            // so the digest yields 64 characters.
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
