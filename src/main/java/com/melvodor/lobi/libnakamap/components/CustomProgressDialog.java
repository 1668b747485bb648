/*
 * Builds a title-less dialog that lays a spinner and a message side by side in a padded horizontal
 * row; the message stays empty until setMessage fills it.
 */
package com.melvodor.lobi.libnakamap.components;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvodor.lobi.sdk.chat.R;

/**
 * A dialog with a spinner and a message.
 */
public class CustomProgressDialog extends Dialog {
    private final TextView mMessage;

    public CustomProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.lobi_padding_middle);
        LinearLayout root = new LinearLayout(context);
        root.setPadding(padding, padding, padding, padding);
        root.addView(new ProgressBar(context));
        mMessage = new TextView(context);
        // Only the left side is padded, so the text stands apart from the spinner by the same
        // distance as the outer padding.
        mMessage.setPadding(padding, 0, 0, 0);
        root.addView(mMessage);
        setContentView(root);
    }

    public void setMessage(String message) {
        mMessage.setText(message);
    }
}
