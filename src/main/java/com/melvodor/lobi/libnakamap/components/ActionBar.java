package com.melvodor.lobi.libnakamap.components;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvodor.lobi.libnakamap.utils.NotificationUtil;
import com.melvodor.lobi.sdk.chat.R;

/**
 * The SDK's own action bar: its first child, given by the layout, is the content (a title, or a title
 * with a back button); buttons follow it on the right.
 */
public class ActionBar extends LinearLayout {

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    public View getContent() {
        return getChildAt(0);
    }

    public void removeAllActionBarButton() {
        removeViews(1, getChildCount() - 1);
    }

    public void addActionBarButtonWithSeparator(View button) {
        View separator = new View(getContext());
        separator.setBackgroundColor(Color.GRAY);
        addView(separator, new LayoutParams(1, LayoutParams.MATCH_PARENT));
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /** Adds the notifications button, which opens the notifications popup. */
    public TextButton setupNotifications(final NotificationUtil.NotificationSDKType type) {
        TextButton button = new TextButton(getContext());
        button.setText(R.string.lobi_notifications);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openNotificationPopup(type);
            }
        });
        addActionBarButtonWithSeparator(button);
        return button;
    }

    /**
     * Fetches the notifications for the popup. No server call for them is named anywhere, so there
     * are none to fetch: the popup says so, and the callback (may be null) is told at once.
     */
    public void getNotifications(NotificationUtil.NotificationSDKType type, Runnable callback) {
        if (callback != null) {
            callback.run();
        }
    }

    public void openNotificationPopup(NotificationUtil.NotificationSDKType type) {
        CustomDialog.createTextDialog(getContext(), getContext().getString(R.string.lobi_no_notifications)).show();
    }

    /** Content: the title alone. */
    public static class TitleOnlyContent extends TextView {
        public TitleOnlyContent(Context context, AttributeSet attrs) {
            super(context, attrs);
            setTextColor(Color.WHITE);
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            setGravity(Gravity.CENTER_VERTICAL);
        }
    }

    /** Content: a back button, then the title. */
    public static class BackableContent extends LinearLayout {
        private final TextView mBack;
        private final TextView mTitle;

        public BackableContent(Context context, AttributeSet attrs) {
            super(context, attrs);
            setGravity(Gravity.CENTER_VERTICAL);
            mBack = new TextButton(context);
            mBack.setText(R.string.lobi_back);
            addView(mBack, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            mTitle = new TitleOnlyContent(context, null);
            addView(mTitle);
        }

        public void setText(int resId) {
            mTitle.setText(resId);
        }

        public void setText(String text) {
            mTitle.setText(text);
        }

        public void setOnBackButtonClickListener(OnClickListener listener) {
            mBack.setOnClickListener(listener);
        }
    }

    /** A button with a word on it. */
    public static class TextButton extends TextView {
        public TextButton(Context context) {
            super(context);
            setTextColor(Color.WHITE);
            setGravity(Gravity.CENTER);
            setBackgroundResource(R.drawable.lobi_action_bar_button_selector);
            int padding = getResources().getDimensionPixelSize(R.dimen.lobi_padding_middle);
            setPadding(padding, 0, padding, 0);
        }
    }

    /** A button with an icon. */
    public static class Button extends ImageView {
        public Button(Context context) {
            super(context);
            setBackgroundResource(R.drawable.lobi_action_bar_button_selector);
            setScaleType(ScaleType.CENTER);
        }

        public void setIconImage(int resId) {
            setImageResource(resId);
        }
    }
}
