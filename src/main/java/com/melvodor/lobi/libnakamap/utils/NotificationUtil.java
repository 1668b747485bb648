package com.melvodor.lobi.libnakamap.utils;

/**
 * Notification kinds by the SDK that shows them.
 */
public class NotificationUtil {

    public enum NotificationSDKType {
        ChatSDK
    }
}
