/*
 * Lays out a RelativeLayout holding a full-size VideoPlayerView plus optional overlay images: a
 * centred play icon, a pair of sound on/off toggles in the video's bottom-right corner, and an end
 * card covering the video. init must run before the add methods, because their layout rules and
 * click handlers use videoView and its id. The sound toggles swap which icon is visible, set the
 * player's sound state and report the change to the SoundStateListener. The end card and the video
 * are shown one at a time. Window visibility changes and detach events are forwarded to the
 * EndcardListener.
 */
package jp.lorlevik.fluctsdk.nativead;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import jp.lorlevik.fluctsdk.R;

public class VideoAdView extends RelativeLayout {
    interface SoundStateListener {
        void onSoundStateChanged(SoundState soundState);
    }

    public interface EndcardListener extends VideoPlayerView.PlayerCallback {
        void onVisibilityChanged(int visibility);

        void onEndcardShown();

        void onDetached();
    }

    enum SoundState {
        ON,
        OFF
    }

    /**
     * Null until init. playVideo, pauseVideo, stopVideo and setEndcardVisibility check for null,
     * but the add methods use it directly.
     */
    private VideoPlayerView videoView;
    @Nullable
    private EndcardListener listener;
    private VideoPlayerView.VideoResources videoResource;
    @Nullable
    private ImageView playIconView;
    @Nullable
    private ImageView endcardImageView;

    @Nullable
    private ImageView soundOnView;
    @Nullable
    private ImageView soundOffView;

    @Nullable
    private SoundStateListener soundStateChangeListener;

    public VideoAdView(final Context context) {
        super(context);
    }

    @Nullable
    ImageView getVideoPlayImageView() {
        return playIconView;
    }

    /**
     * The resource and listener are stored before createVideoView because that method passes them
     * to the new player.
     */
    @SuppressLint("ClickableViewAccessibility")
    void init(final VideoPlayerView.VideoResources videoResource,
              final EndcardListener listener) {
        this.videoResource = videoResource;
        this.listener = listener;

        createVideoView();
    }

    private void createVideoView() {
        videoView = new VideoPlayerView(getContext());
        videoView.setResource(videoResource);
        videoView.setListener(listener);
        // The fixed id lets the icons and the end card align to the video through RelativeLayout
        // rules.
        videoView.setId(R.id.video_view);
        final LayoutParams lp = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        lp.addRule(CENTER_IN_PARENT);
        addView(videoView, lp);
        videoView.init();
    }

    @VisibleForTesting
    void setSoundOffImageView(@Nullable final ImageView soundOffImageView) {
        this.soundOffView = soundOffImageView;
    }

    @VisibleForTesting
    void setSoundOnImageView(@Nullable final ImageView soundOnImageView) {
        this.soundOnView = soundOnImageView;
    }

    /**
     * The sound-on icon starts INVISIBLE while the sound-off icon starts VISIBLE, so the off icon
     * is shown until the user taps it.
     */
    @SuppressLint("ClickableViewAccessibility")
    void addSoundOnIcon(final Bitmap bitmap) {
        soundOnView = new ImageView(getContext());
        soundOnView.setVisibility(View.INVISIBLE);
        soundOnView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        soundOnView.setImageBitmap(bitmap);
        final int padding = getSoundIconPaddingDips();
        soundOnView.setPadding(padding, padding, padding, padding);
        // Runs on every touch event (down, move and up), so the visibility and the player's sound
        // state are set repeatedly, while the listener is told only on ACTION_UP. Returning true
        // consumes the whole gesture.
        soundOnView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                setSoundControlVisibility(SoundState.OFF);
                videoView.setSoundState(VideoPlayerView.SoundState.OFF);
                if(soundStateChangeListener != null && event.getAction() == MotionEvent.ACTION_UP) {
                    soundStateChangeListener.onSoundStateChanged(SoundState.OFF);
                }
                return true;
            }
        });
        soundOnView.setLayoutParams(createSoundIconLayoutParams());
        addView(soundOnView);
    }

    @SuppressLint("ClickableViewAccessibility")
    void addSoundOffIcon(final Bitmap bitmap) {
        soundOffView = new ImageView(getContext());
        soundOffView.setVisibility(View.VISIBLE);
        soundOffView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        soundOffView.setImageBitmap(bitmap);
        final int padding = getSoundIconPaddingDips();
        soundOffView.setPadding(padding, padding, padding, padding);
        soundOffView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                setSoundControlVisibility(SoundState.ON);
                // Turning sound on uses the player's ON_FULL state, while the other toggle sets
                // OFF.
                videoView.setSoundState(VideoPlayerView.SoundState.ON_FULL);
                if(soundStateChangeListener != null && event.getAction() == MotionEvent.ACTION_UP) {
                    soundStateChangeListener.onSoundStateChanged(SoundState.ON);
                }
                return true;
            }
        });
        soundOffView.setLayoutParams(createSoundIconLayoutParams());
        addView(soundOffView);
    }

    /**
     * Converts 12 dp to pixels for the current display. For example, at density 2.0 this gives 24
     * px, and the cast truncates any fraction.
     */
    private int getSoundIconPaddingDips() {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
    }

    /**
     * Both sound icons get a 50 dp square in the same corner of the video, so they overlap and
     * only their visibility tells them apart.
     */
    private LayoutParams createSoundIconLayoutParams() {
        final int soundIconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        final LayoutParams lp = new LayoutParams(soundIconSize, soundIconSize);
        lp.addRule(ALIGN_BOTTOM, videoView.getId());
        lp.addRule(ALIGN_RIGHT, videoView.getId());
        return lp;
    }

    @SuppressLint("ClickableViewAccessibility")
    void addPlayIcon(final Bitmap bitmap) {
        playIconView = new ImageView(getContext());
        playIconView.setVisibility(View.VISIBLE);
        playIconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        playIconView.setImageBitmap(bitmap);
        // Starting playback also hides the end card, which makes the video visible again, and then
        // hides the play icon itself.
        playIconView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                videoView.play();
                setEndcardVisibility(INVISIBLE);
                playIconView.setVisibility(INVISIBLE);
            }
        });
        // A 42 dp square centred both horizontally and vertically in this layout.
        final int playIconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, getResources().getDisplayMetrics());
        final LayoutParams lp = new LayoutParams(playIconSize, playIconSize);
        lp.addRule(CENTER_HORIZONTAL);
        lp.addRule(CENTER_VERTICAL);
        playIconView.setLayoutParams(lp);
        addView(playIconView);
    }

    void setPlayIconVisibility(final int visibility) {
        if (playIconView != null) {
            playIconView.setVisibility(visibility);
        }
    }

    void setSoundControlVisibility(final SoundState soundState) {
        // Does nothing unless both sound icons have been added or set, so one icon alone is never
        // toggled.
        if(soundOffView != null && soundOnView != null) {
            soundOffView.setVisibility(soundState == SoundState.ON? INVISIBLE: VISIBLE);
            soundOnView.setVisibility(soundState == SoundState.ON? VISIBLE: INVISIBLE);
        }
    }

    /**
     * Dereferences soundOnView directly, so addSoundOnIcon or setSoundOnImageView must have run
     * first. setSoundOffIconVisibility has the same precondition for the off icon.
     */
    void setSoundOnIconVisibility(final int visibility) {
        soundOnView.setVisibility(visibility);
    }

    void setSoundOffIconVisibility(final int visibility) {
        soundOffView.setVisibility(visibility);
    }

    /**
     * A null bitmap adds nothing, and hasEndcard then stays false. The end card is aligned to all
     * four edges of the video so it covers the same area, and it starts invisible.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void addEndcardImage(@Nullable final Bitmap bitmap) {
        if (bitmap != null) {
            final LayoutParams lp = new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            lp.addRule(ALIGN_BOTTOM, videoView.getId());
            lp.addRule(ALIGN_RIGHT, videoView.getId());
            lp.addRule(ALIGN_TOP, videoView.getId());
            lp.addRule(ALIGN_LEFT, videoView.getId());
            endcardImageView = new ImageView(getContext());
            endcardImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            endcardImageView.setAdjustViewBounds(true);
            endcardImageView.setImageBitmap(bitmap);
            addView(endcardImageView, lp);
            endcardImageView.setVisibility(INVISIBLE);
        }
    }

    public void playVideo() {
        if (videoView != null) {
            videoView.play();
        }
    }

    public void pauseVideo() {
        if (videoView != null) {
            videoView.pause();
        }
    }

    /**
     * Calls only resetPosition on the player.
     */
    public void stopVideo() {
        if (videoView != null) {
            videoView.resetPosition();
        }
    }

    public boolean hasEndcard() {
        return endcardImageView != null;
    }

    public boolean getEndcardVisible() {
        return endcardImageView != null && endcardImageView.getVisibility() == VISIBLE;
    }

    /**
     * Any value other than VISIBLE, such as INVISIBLE or GONE, shows the video again.
     * onEndcardShown fires on each VISIBLE request, even when the end card is already showing.
     * Without both views, this method does nothing.
     */
    public void setEndcardVisibility(final int visibility) {
        if (videoView != null && endcardImageView != null) {
            if (visibility == VISIBLE) {
                videoView.setVisibility(INVISIBLE);
                endcardImageView.setVisibility(VISIBLE);
                if (listener != null) {
                    listener.onEndcardShown();
                }
            } else {
                videoView.setVisibility(VISIBLE);
                endcardImageView.setVisibility(INVISIBLE);
            }
        }
    }

    void setSoundStateChangeListener(@Nullable final SoundStateListener soundStateChangeListener) {
        this.soundStateChangeListener = soundStateChangeListener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (listener != null) {
            listener.onDetached();
        }
    }

    /**
     * The listener hears of the visibility change before the superclass handles it.
     */
    @Override
    protected void onWindowVisibilityChanged(final int visibility) {
        if (listener != null) {
            listener.onVisibilityChanged(visibility);
        }
        super.onWindowVisibilityChanged(visibility);
    }

    public VideoPlayerView getVideoView() {
        return videoView;
    }

    @Nullable
    public ImageView getEndcardImageView() {
        return endcardImageView;
    }
}
