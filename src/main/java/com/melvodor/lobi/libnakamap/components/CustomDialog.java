/*
 * Builds a title-less dialog whose padded vertical layout holds a text view above a row of
 * buttons. The static factory is the only way to create one. Each setter appends one more button
 * to the row in call order, so calling a setter twice adds two buttons and none replaces another.
 */
package com.melvodor.lobi.libnakamap.components;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvodor.lobi.sdk.chat.R;

/**
 * A dialog with a text and up to three buttons (positive, negative, cancel), each shown once it is
 * set. A button does only what its listener does: the listener dismisses the dialog when it should.
 */
public class CustomDialog extends Dialog {
    private final LinearLayout mButtons;

    private CustomDialog(Context context, String text) {
        super(context);
        // The no-title feature has to be requested before setContentView, which the constructor
        // calls at its end.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.lobi_padding_middle);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        TextView textView = new TextView(context);
        textView.setText(text);
        root.addView(textView);
        mButtons = new LinearLayout(context);
        root.addView(mButtons);
        setContentView(root);
    }

    public static CustomDialog createTextDialog(Context context, String text) {
        return new CustomDialog(context, text);
    }

    public void setPositiveButton(String label, View.OnClickListener listener) {
        addButton(label, listener);
    }

    public void setNegativeButton(String label, View.OnClickListener listener) {
        addButton(label, listener);
    }

    public void setCancelButton(String label, View.OnClickListener listener) {
        addButton(label, listener);
    }

    /**
     * The three setters differ only in name: every button lands in the same horizontal row, left
     * to right in the order it was set.
     */
    private void addButton(String label, View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setOnClickListener(listener);
        mButtons.addView(button);
    }
}
