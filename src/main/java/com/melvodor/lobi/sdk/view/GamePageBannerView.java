/*
 * A banner view that inflates its own layout, shows a game's icon and name, and opens that game's
 * community page when tapped. The click handler reads the gameId field that bindBanner sets, so
 * taps do nothing until a bind succeeds.
 */
package com.melvodor.lobi.sdk.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melvodor.lobi.libnakamap.components.ImageLoaderView;
import com.melvodor.lobi.libnakamap.utils.IntentUtils;
import com.melvodor.lobi.sdk.chat.R;

public class GamePageBannerView extends FrameLayout {
    /**
     * Null until the first successful bind; a later failed bind leaves it unchanged, so taps keep
     * opening the previously bound game.
     */
    private String gameId;
    private ImageLoaderView iconView;
    private TextView nameView;

    public GamePageBannerView(Context context) {
        this(context, null);
    }

    public GamePageBannerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GamePageBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Attaching to this view makes the inflated children direct children of the banner, and
        // the returned root is the banner itself.
        View root = LayoutInflater.from(context).inflate(R.layout.lobi_game_page_banner_view, this, true);
        iconView = (ImageLoaderView)root.findViewById(R.id.lobi_game_page_banner_icon);
        nameView = (TextView)root.findViewById(R.id.lobi_game_page_banner_name);

        View tapView = root.findViewById(R.id.lobi_game_page_banner_tap_content);
        tapView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty or null id skips the intent, which covers taps before any bind.
                if (!TextUtils.isEmpty(gameId)) {
                    IntentUtils.startGameCommunity(getContext(), gameId);
                }
            }
        });
    }

    /**
     * Binds only when id, icon URL and name are all non-empty; otherwise nothing changes and false
     * is returned, so callers can hide the banner.
     */
    public boolean bindBanner(String gameId, String iconUrl, String name) {
        boolean result = false;
        if (!TextUtils.isEmpty(gameId) && !TextUtils.isEmpty(iconUrl) && !TextUtils.isEmpty(name)) {
            this.gameId = gameId;
            iconView.loadImage(iconUrl);
            nameView.setText(name);
            result = true;
        }
        return result;
    }
}
