package com.melvodor.lobi.libnakamap.components;

import android.app.Dialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the shown dialogs by key, so that they can be dismissed by key or all at once.
 */
public class DialogManager {
    private final Map<String, Dialog> mDialogs = new HashMap<String, Dialog>();

    public void show(String key, Dialog dialog) {
        dismiss(key);
        mDialogs.put(key, dialog);
        dialog.show();
    }

    public void dismiss(String key) {
        Dialog dialog = mDialogs.remove(key);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void onDestroy() {
        for (Dialog dialog : mDialogs.values()) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        mDialogs.clear();
    }
}
