/*
 * Runs the player screen as an activity bound to the player that PlayerService owns. onCreate
 * reads the intent extras, may hand off to the CGU activity, builds the views and starts a 100 ms
 * UI tick. onResume binds corePlayer, or polls the service every 200 ms until it can, and then
 * applies colours and overlays and starts the Wi-Fi helper. Player events arrive through
 * onPlayerEvent and are routed to handlers that mostly change view visibility. onPause unbinds, so
 * corePlayer is null between pause and the next bind, and onStop decides whether the service stops
 * or keeps running.
 */
package com.braderel.playerlib;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentTransaction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.braderel.coreplayer.MediaSource;
import com.braderel.coreplayer.PlaybackController;

/**
 * bindPlayer registers the activity as the player's listener and releasePlayer removes it, so
 * player events reach these callbacks only while it is bound.
 */
public class MainPlayer extends AppCompatActivity implements TimeLineView.OnTimeLineChangeListener, WifiHelper.WifiHost, PlaybackController.PlaybackListener, MarkerStore.Host {

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; both sides must use these same
     * constants for the timeline scale and the last state to come back.
     */
    private static class StateKeys {
        private static String timelineScaleRatioKey = "TIMELINE_SCALE_RATIO";
        private static String savedStateKey = "SAVED_STATE";
    }

    /**
     * Besides holding the channel controls, its visibility serves as the overlay-shown flag in the
     * PDF touch handler. onConfigChanged shows it only for replay-capable players with at least
     * one media item.
     */
    LinearLayout channelSwitcher;
    private ImageButton rewindButton;
    private ImageButton forwardButton;
    private ImageButton recordButton;
    private ImageButton slowButton;

    private ImageView expandButton;

    private ImageButton speedButton;



    private TextView helpText;
    public TextView titleText;
    private TextView detailText;
    private ImageView previewImage;
    private FrameLayout pdfContainer;
    /**
     * Flipped only inside toggleFullScreen; rebuildChannelList hides secondaryLayout while it is
     * true.
     */
    public boolean isFullscreen = false;
    public TimeLineView timeLine;
    /**
     * Created in bindPlayer and released and nulled in releasePlayer, so it is null before the
     * first bind and after each onPause; callers null-check it.
     */
    private TimeLineSync timeLineSync;
    public ConstraintLayout controlsLayout;
    /**
     * Set from the "FullScreen" config key in applyRoamingConfig; toggleFullScreen does nothing
     * while it is false.
     */
    private boolean fullScreenEnabled = false;
    /**
     * Maps a media item index to its thumbnail view. rebuildChannelList refills it, and
     * onCurrentChannelChanged reads it to move the selected state.
     */
    private Map<Integer, GStreamerSurfaceView> channelViews = new HashMap<>();
    private GStreamerSurfaceView surfaceView = null;
    /**
     * Filled from the "background" extra and passed with the default_background resource to
     * PlayerUtils.getDrawable in buildBackgroundDrawable.
     */
    private String background = "";
    /**
     * Fallback colours used only while corePlayer is null; once bound, getPlaybackColor and
     * getSecondaryColor return the player's button colours instead.
     */
    private int primaryColor = AppSettings.brandColor;
    private int secondaryColor = Color.WHITE;
    private boolean defaultTextHidden = false;
    private String defaultText;
    private String connectingText;
    private String dialogTitle;
    private String dialogIcon;
    private String backgroundNotificationMessage;
    private boolean autoFullscreen = false;
    private boolean withBackgroundAudio = false;
    private boolean withBackgroundReception = true;
    private boolean autoEnableWifi = true;

    private int screenOrientation = -1; //-1 for unspecified, 0 for landscape, 1 for portrait,
    /**
     * Captured in onCreate before setRequestedOrientation runs, so it holds the orientation the
     * activity was created in; bindAndStartRendering compares it with screenOrientation.
     */
    private int initialOrientation = Configuration.ORIENTATION_PORTRAIT; //1 for portrait, 2 for landscape
    private ProgressBar progressBar;

    /**
     * Main-looper handler for the tick loop, the service poll, overlay tasks and delayed config
     * reloads; onDestroy removes everything posted to it.
     */
    private Handler uiHandler;
    private WifiHelper wifiHelper;
    private String preferredSsid;
    private TextView timeLabel;
    private String eventsBaseUrl;
    /**
     * getCurrentState returns lastState instead of the live state for 2000 ms after this time.
     */
    private long lastResumeTime = 0;
    /**
     * Saved by pausePlayer before it changes the playback state, and restored from the instance
     * state in onCreate.
     */
    private PlaybackController.PlaybackState lastState;
    /**
     * Mirrors whether the marker store has timestamps; it decides whether rewind and forward jump
     * between markers or seek by 15000.
     */
    private boolean hasMarkers = false;
    private boolean expanded = false;
    /**
     * Counts 100 ms ticks so the text refresh inside tickRunnable runs only on every third tick.
     */
    private int tickCounter = 0;
    /**
     * Self-reposting UI loop. Worked trace: tick 1 finds the counter at 0, refreshes the texts and
     * raises it to 1; ticks 2 and 3 only raise it to 2 and 3; tick 4 sees 3, refreshes, resets to
     * 0 and raises it to 1. The texts therefore refresh about every 300 ms.
     */
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if (corePlayer != null) {
                if (tickCounter % 3 == 0) {
                    updateTitleTexts();
                    if (AppSettings.debugMode != 0) {
                        updateOverlayText();
                    }
                    // The RSSI stored in AppSettings is refreshed at the same every-third-tick
                    // rate as the texts.
                    AppSettings.currentRssi = wifiHelper.getCurrentRssi();
                    // Resetting only when non-zero avoids a redundant write on the first tick,
                    // where the counter is already 0.
                    if (tickCounter != 0) {
                        tickCounter = 0;
                    }
                }
                ++tickCounter;
                // The timeline sync and the marker-state check run on every 100 ms tick, not
                // every third one.
                if (timeLineSync != null) {
                    timeLineSync.syncTimeLine();
                    syncMarkerState();
                }
            }
            // Reposted outside the null check, so the loop keeps running while no player is bound
            // and resumes its work once corePlayer is set again.
            uiHandler.postDelayed(this, 100);
        }
    };

    private RelativeLayout primaryLayout;
    private LinearLayout secondaryLayout;
    private LinearLayout channelsContainer;
    private ImageButton scrollStartButton;
    private ImageButton scrollEndButton;
    private ImageButton captureButton;
    View contentView;
    private MarkerStore markerManager;
    /**
     * Set from StreamRenderingChanged events through setWaiting; updateTimeLabel shows the spinner
     * from it.
     */
    boolean isWaiting = false;
    /**
     * One callback per request code; a second request with the same code replaces the first.
     * onRequestPermissionsResult invokes the entry and then removes it.
     */
    private Map<Integer, WifiHelper.PermissionCallback> permissionCallbacks = new HashMap<>();
    private ImageView topImage;
    /**
     * Bound in bindPlayer from PlayerService and nulled in releasePlayer; most handlers check it
     * for null because events and ticks can arrive while the activity is unbound.
     */
    private SponsorInfo corePlayer;
    /**
     * True while a PdfViewerFragment transaction is on the back stack; it is popped on the next
     * display event or in onPause.
     */
    private boolean pdfShowing = false;
    /**
     * Stops requestStoragePermission from asking again on every config change; onRecordClicked
     * clears it so a tap on the record button can ask again.
     */
    private boolean permissionRequested = false;
    /**
     * Position requested by the player in RequestPositionChanged events, with 0 meaning none; it
     * drives the delta in updateTimeLabel and the scroll step.
     */
    long requestedPosition = 0;

    /**
     * The last overlay task posted; postOverlayTask cancels it before posting a new one, so only
     * one fade is pending at a time.
     */
    Runnable pendingRunnable = null;

    /**
     * PlayerService.getPlayer() must be non-null here because bindPlayer throws on null. With
     * background audio and a player already Rendering, only clearView is called instead of setting
     * the state again. Then a selected channel is attached with setView. Without one, the main
     * surface is attached only if the orientation is unspecified or matches the locked one.
     * Example: created in portrait with screenOrientation 0 gives no attach until the activity is
     * recreated in landscape.
     */
    private void bindAndStartRendering() {
        bindPlayer(PlayerService.getPlayer());
        MediaSource selectedChannel = corePlayer.getCorePlayer().getCurrentMediaItem();
        if (isBackgroundAudio() && corePlayer.getCorePlayer().getPlaybackState() == PlaybackController.PlaybackState.Rendering) {
            corePlayer.getCorePlayer().clearView(-100);
        } else {
            corePlayer.getCorePlayer().setPlaybackState(PlaybackController.PlaybackState.Rendering);
        }
        boolean isPortrait = initialOrientation == Configuration.ORIENTATION_PORTRAIT;
        if (selectedChannel != null) {
            corePlayer.getCorePlayer().setView(surfaceView, 0, selectedChannel.getIndex(), 1, 5191);
        } else if (screenOrientation == -1 || (isPortrait && screenOrientation == 1) || (!isPortrait && screenOrientation == 0)) {
            corePlayer.getCorePlayer().attachMainSurface(surfaceView);
        }
    }

    /**
     * The click listener opens the link with ACTION_VIEW only when there is an image (or a GIF)
     * and a non-blank link. Otherwise the listener is cleared, so a link from an earlier config
     * does not stay on a view that now has no link.
     */
    private void setImageLink(ImageView imageView, Drawable drawable, String link, boolean isGif) {
        if (((drawable != null) || (isGif)) && link != null && !link.trim().isEmpty()) {
            final Uri uri = Uri.parse(link);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (uri == null) {
                        return;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // startActivity would throw ActivityNotFoundException if no installed app
                    // handles the URI, so the tap does nothing in that case.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }
            };
            imageView.setOnClickListener(listener);
        } else {
            imageView.setOnClickListener(null);
        }
    }

    /**
     * The field is kept so createWifiHelper can apply it; in onCreate readBundleExtras runs before
     * the helper exists, so only the field is set at that point.
     */
    private void setPreferredSsid(String ssid) {
        preferredSsid = ssid;
        if (wifiHelper != null) {
            wifiHelper.setUserSsid(ssid);
        }
    }

    /**
     * A timeline drag takes precedence over a scroll gesture on the surface; the result is 0 when
     * neither is active.
     */
    private long getSeekPosition() {
        if (timeLineSync != null && timeLineSync.isSeeking()) {
            return timeLineSync.getSavedTime();
        }
        if (surfaceView.touchHandler.isScrolling()) {
            return surfaceView.touchHandler.getSavedPosition();
        }
        return 0;
    }

    /**
     * Allowed only on SDK above KITKAT, with a replay-capable service player, while PlayerState is not
     * playing, and with background reception enabled. onKeyDown and onStop both depend on this
     * result.
     */
    private boolean isBackgroundPlayAllowed() {
        // The test is strictly greater than, so KITKAT itself does not qualify.
        boolean isSdkEnabled = Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
        boolean isNotPlaying = PlayerState.getInstance().state.isPlaying() == false;
        return ((PlayerService.getPlayer() != null) && PlayerService.getPlayer().getCorePlayer().canReplay() && isSdkEnabled && isNotPlaying && withBackgroundReception);
    }

    /**
     * One listener is shared by top_image and main_logo, so taps on either count together.
     * lastTime is not updated on early returns, so the 2 s window starts at the first tap. Worked
     * sequence: tap 1 arms the window, taps 2 to 4 return early, and tap 5 within 2 s toggles
     * debugMode between 0 and 1.
     */
    private void setupDebugTapToggle() {
        View.OnClickListener listener = new View.OnClickListener() {
            private int tapCount = 0;
            private long lastTime = 0;

            @Override
            public void onClick(View view) {
                tapCount++;
                if (System.currentTimeMillis() - lastTime > 2000) {
                    tapCount = 0;
                } else {
                    if (tapCount < 4) {
                        return;
                    } else {
                        AppSettings.debugMode = (AppSettings.debugMode + 1) % 2;
                        updateOverlayText();
                        if (AppSettings.debugMode == 0) {
                            // Only the tapped view (top_image or main_logo) is registered, so a
                            // long press on it opens the menu built by onCreateContextMenu while
                            // debugMode is 1.
                            unregisterForContextMenu(view);
                        } else {
                            registerForContextMenu(view);
                        }
                    }
                }
                lastTime = System.currentTimeMillis();
                tapCount = 0;
            }
        };
        ((ImageView) findViewById(R.id.top_image)).setOnClickListener(listener);
        ((ImageView) findViewById(R.id.main_logo)).setOnClickListener(listener);
    }

    /**
     * A null drawable clears the view and also removes its click listener through setImageLink.
     */
    private void setImageWithLink(ImageView imageView, Drawable drawable, String link) {
        imageView.setImageDrawable(drawable);
        setImageLink(imageView, drawable, link, false);
    }

    /**
     * setContentView must come before every findViewById below. Views start hidden or cleared, and
     * onConfigChanged and rebuildChannelList decide their final visibility.
     */
    private void initViews(int timelineScale) {
        setContentView(R.layout.activity_main_player);

        // Shared by the title, detail and help texts: tapping any of them calls backToLive on the
        // bound player.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                corePlayer.getCorePlayer().backToLive();
            }
        };
        ((ImageView) findViewById(R.id.main_logo)).setImageDrawable(null);
        // topImage is looked up only for the legacy layout.
        if (isLegacyLayout()) {
            topImage = findViewById(R.id.top_image);
            topImage.setImageDrawable(null);
        }
        progressBar = findViewById(R.id.progress_bar);
        // The indeterminate spinner is tinted with the progress_tint colour resource using SRC_IN.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.progress_tint), PorterDuff.Mode.SRC_IN);
        titleText = findViewById(R.id.title_text);
        titleText.setOnClickListener(clickListener);
        detailText = findViewById(R.id.detail_text);
        detailText.setOnClickListener(clickListener);
        helpText = findViewById(R.id.help_text);
        helpText.setOnClickListener(clickListener);
        timeLabel = findViewById(R.id.time_label);
        timeLabel.setVisibility(View.GONE);
        controlsLayout = findViewById(R.id.controls_layout);
        controlsLayout.setVisibility(View.INVISIBLE);
        previewImage = findViewById(R.id.preview_image);
        previewImage.setVisibility(View.INVISIBLE);
        pdfContainer = findViewById(R.id.pdf_container);
        pdfContainer.setBackgroundColor(Color.BLACK);
        pdfContainer.setVisibility(View.INVISIBLE);

        timeLine = findViewById(R.id.timeline);
        // timelineScale is the saved scale ratio, or 1 when no saved instance state exists.
        timeLine.setScaleRatio(timelineScale);
        timeLine.setOnTimeLineViewChangeListener(this);
        surfaceView = findViewById(R.id.surface_view);
        // The drawable depends on the background field, so readBundleExtras has to run before
        // initViews; onCreate keeps that order.
        surfaceView.setBackgroundImageDrawable(buildBackgroundDrawable());



        expandButton = findViewById(R.id.expand_button);
        channelSwitcher = findViewById(R.id.channel_switcher);
        rewindButton = findViewById(R.id.rewind_button);
        forwardButton = findViewById(R.id.forward_button);
        speedButton = findViewById(R.id.speed_button);
        recordButton = findViewById(R.id.record_button);
        slowButton = findViewById(R.id.slow_button);
        scrollStartButton = findViewById(R.id.scroll_start_button);
        scrollEndButton = findViewById(R.id.scroll_end_button);
        captureButton = findViewById(R.id.capture_button);



        channelSwitcher.setVisibility(View.GONE);
        controlsLayout.setVisibility(View.GONE);
        recordButton.setVisibility(View.GONE);
        captureButton.setVisibility(View.GONE);

        // The scroll arrows get listeners only in portrait, where they jump the horizontal channel
        // strip to its start or end.
        if (!isLandscape()) {
            scrollStartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    scrollOverlay(true, false);
                }
            });
            scrollEndButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    scrollOverlay(false, false);
                }
            });
        }
        // rewind and forward decide between a marker jump and a fixed seek from hasMarkers at tap
        // time.
        rewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rewind();
            }
        });
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forward();
            }
        });

        // Passes 100 to setSpeed when getSpeed() is 0, and 0 otherwise. updateSpeedButtons
        // applies the same test to choose the icon.
        speedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int speed = corePlayer.getCorePlayer().getSpeed();
                if (corePlayer != null) {
                    corePlayer.getCorePlayer().setSpeed((speed == 0) ? 100 : 0);
                }
                surfaceView.scheduleHide(5);
            }
        });
        // Passes 40 to setSpeed when getSpeed() is 0 or 100, and 100 otherwise. These are
        // the same conditions updateSpeedButtons uses for the slow icon.
        slowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int speed = corePlayer.getCorePlayer().getSpeed();
                if (corePlayer != null) {
                    corePlayer.getCorePlayer().setSpeed((speed == 100 || speed == 0) ? 40 : 100);
                }
                surfaceView.scheduleHide(5);
            }
        });
        // The record button goes through onRecordClicked, which checks storage permission before
        // toggling recording.
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRecordClicked();
                surfaceView.scheduleHide(5);
            }
        });
        // Markers are refreshed right after addMarker, so a marker added by the player shows up on
        // the timeline.
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (corePlayer != null) {
                    corePlayer.getCorePlayer().addMarker();
                    refreshMarkers();
                }
            }
        });

        secondaryLayout = findViewById(R.id.secondary_layout);
        secondaryLayout.setVisibility(View.GONE);
        primaryLayout = findViewById(R.id.primary_layout);
        channelsContainer = findViewById(R.id.channels_container);

        contentView = findViewById(R.id.content_view);

        // Created here with this activity as host, so it exists before bindPlayer hands it to the
        // timeline.
        markerManager = new MarkerStore(getApplicationContext(), this);
        // Done last, after setContentView, because it looks up top_image and main_logo.
        setupDebugTapToggle();
    }

    /**
     * True while either a timeline drag or a surface scroll is in progress; updateTimeLabel shows
     * the position delta only then.
     */
    private boolean isSeeking() {
        boolean isTimelineBeingSeeked = timeLineSync != null && timeLineSync.isSeeking();
        return isTimelineBeingSeeked || surfaceView.touchHandler.isScrolling();
    }

    private void shareVideo(Uri clipUri) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, clipUri);
        String shareHashTag = getPlayer().getShareHashtag();
        if (!shareHashTag.isEmpty()) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareHashTag);
        }
        shareIntent.setType("video/*");
        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_clip_title)));
    }

    /**
     * Returns false, so every branch guarded by it takes the non-legacy path.
     */
    public static boolean isLegacyLayout() {
        return false;
    }

    /**
     * Applies only when the player is at Buffering or later. The first time, it shows a dialog
     * whose OK button records that it was shown, pauses and finishes, and the key is consumed by
     * returning true. Later presses pause and fall through to the default back handling.
     * Dismissing the dialog without OK leaves the flag unset, so the dialog appears again on the
     * next press.
     */
    private boolean handleBackPress(int keyCode, KeyEvent event) {
        if (corePlayer != null && corePlayer.getCorePlayer().getPlaybackState().ordinal() >= PlaybackController.PlaybackState.Buffering.ordinal()) {
            if (!AppSettings.hasShownBackgroundNotification) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(getDialogIconRes());
                builder.setTitle(getDialogTitle());
                builder.setMessage(getNotificationMessage() + "\n\n" + getString(R.string.background_dialog_hint));
                builder.setPositiveButton(getString(R.string.background_dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppSettings.hasShownBackgroundNotification = true;
                        PlayerState.getInstance().state.pause();
                        finish();
                    }
                });
                builder.show();

                return true;
            }
            PlayerState.getInstance().state.pause();
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * All extras of the current intent are forwarded along with the orientation. NO_HISTORY keeps
     * the CGU screen off the back stack, and finish() ends this activity; onCreate returns right
     * after the call.
     */
    private void openCguActivity(int screenOrientation) {
        Intent cguIntent = new Intent(this, com.braderel.playerlib.CGUActivity.class);
        cguIntent.putExtras(getIntent());
        cguIntent.putExtra("screenOrientation", screenOrientation);
        cguIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(cguIntent);
        finish();
    }

    /**
     * The fade-in is only posted for a replay-capable player, but the hide timer is always scheduled.
     */
    private void showOverlayFor(int delay, int timeout) {
        if (corePlayer != null && corePlayer.getCorePlayer().canReplay()) {
            postOverlayTask(surfaceView.createFadeRunnable(delay, 0, 255, true, true, 255));
        }
        surfaceView.scheduleHide(timeout);
    }

    /**
     * Accepts only ACTION_VIEW or ACTION_MAIN intents with a file scheme whose path lies outside
     * the app data directory. Every other case, and any exception, returns null, and bindPlayer
     * then skips setConfiguration.
     */
    private String readFileFromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }

        String action = intent.getAction();
        if (action == null) {
            return null;
        }

        // compareTo returns 0 only for equal strings, so this rejects any action other than the
        // two listed.
        if (action.compareTo(Intent.ACTION_VIEW) != 0 && action.compareTo(Intent.ACTION_MAIN) != 0) {
            return null;
        }

        String scheme = intent.getScheme();
        if (scheme == null) {
            return null;
        }
        if (scheme.compareTo(ContentResolver.SCHEME_FILE) == 0) {
            Uri uri = intent.getData();
            if (uri == null) {
                return null;
            }
            try {
                String path = uri.getPath();
                if (path == null || isInsideAppDataDir(path)) {
                    return null;
                }
                return readFileAsString(path);
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before the comparison. The
     * separator is appended so that a sibling directory named like dataDir plus a suffix does not
     * count as inside. An IOException returns true, so the caller treats a path that cannot be
     * resolved as inside and returns null.
     */
    private boolean isInsideAppDataDir(String path) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Both ShapeDrawables share one OvalShape and are recoloured with SRC_IN filters. The pressed
     * state is added first because StateListDrawable uses the first entry that matches, and the
     * empty state set matches every state.
     */
    public static StateListDrawable createCircleStateDrawable(int pressedColor, int normalColor) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        OvalShape ovalShape = new OvalShape();
        ShapeDrawable pressedShape = new ShapeDrawable(ovalShape);
        ShapeDrawable normalShape = new ShapeDrawable(ovalShape);
        normalShape.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        pressedShape.setColorFilter(pressedColor, PorterDuff.Mode.SRC_IN);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedShape);
        stateListDrawable.addState(new int[0], normalShape);
        return stateListDrawable;
    }

    /**
     * Clears the channel views and any displayed file, starts the service with this intent, then
     * polls every 200 ms until the service has a player and calls onConnectedToPlayer once.
     * onDestroy removes a poll that is still pending.
     */
    private void startAndWaitForService() {
        resetVideoView();
        PlayerService.start(this, getIntent());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (PlayerService.getPlayer() != null) {
                    onConnectedToPlayer();
                } else {
                    uiHandler.postDelayed(this, 200);
                }
            }
        });
    }

    /**
     * The CGU screen is shown only when it is not hidden and no email is stored under the "email"
     * key of these shared preferences.
     */
    private boolean shouldShowCgu() {
        SharedPreferences prefs = getSharedPreferences("VogoTSharedPref", MODE_PRIVATE);
        String storedEmail = prefs.getString("email", null);
        return (!isCguHidden()) && storedEmail == null;
    }

    /**
     * The vertical case scrolls the channel list behind the expand button, and the horizontal case
     * scrolls the portrait strip. true goes to the top or left, false to the bottom or right.
     */
    private void scrollOverlay(Boolean isStartScroll, Boolean isVertical) {
        if (isVertical) {
            ScrollView overlayScroll = findViewById(R.id.overlay_scroll_vertical);
            overlayScroll.fullScroll(isStartScroll ? View.FOCUS_UP : View.FOCUS_DOWN);
        } else {
            HorizontalScrollView overlayScrollHorizontal = findViewById(R.id.overlay_scroll_horizontal);
            overlayScrollHorizontal.fullScroll(isStartScroll ? View.FOCUS_LEFT : View.FOCUS_RIGHT);
        }
    }

    /**
     * The time label and spinner are refreshed at once so the spinner follows the new waiting
     * flag.
     */
    private void setWaiting(boolean waiting) {
        isWaiting = waiting;
        updateTimeLabel();
    }

    /**
     * While there are markers, the skip buttons show previous/next icons; otherwise they show
     * rewind/forward. In portrait, the secondary colour then replaces the default tint.
     */
    private void setHasMarkers(boolean markersPresent) {
        hasMarkers = markersPresent;
        Drawable drawable = ContextCompat.getDrawable(this, hasMarkers ? R.drawable.ic_previous : R.drawable.ic_rewind);
        tintDrawable(drawable);
        rewindButton.setImageDrawable(drawable);
        Drawable forwardDrawable = ContextCompat.getDrawable(this, markersPresent ? R.drawable.ic_next : R.drawable.ic_forward);
        tintDrawable(forwardDrawable);
        forwardButton.setImageDrawable(forwardDrawable);

        if (!isLandscape() && !isLegacyLayout()) {
            Drawable rewindDrawable = rewindButton.getDrawable();
            tintDrawable(rewindDrawable, getSecondaryColor());
            rewindButton.setImageDrawable(rewindDrawable);
            Drawable fwrdDrawable = forwardButton.getDrawable();
            tintDrawable(fwrdDrawable, getSecondaryColor());
            forwardButton.setImageDrawable(fwrdDrawable);
        }
    }

    /**
     * When isRecording() is false, startRecording() starts a recording and the stop icon is shown.
     * Otherwise a new clip path is passed to stopRecording, which saves the clip, and the button returns
     * to the record icon.
     */
    private void toggleRecording() {
        if (corePlayer != null && corePlayer.getCorePlayer() != null) {
            if (corePlayer.getCorePlayer().isRecording() == false) {
                corePlayer.getCorePlayer().startRecording();
                recordButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_record_stop, null));

            } else {
                //the clip file name is of the format vogo-{timestamp}.mp4
                long tsLong = System.currentTimeMillis() / 1000L;
                // The timestamp is in whole seconds, so two clips stopped within the same second
                // get the same file name.
                String ts = Long.toString(tsLong);
                // getExternalFilesDir points to the app-specific Movies directory;
                // onRecordFileCreated later copies the clip from there into the gallery.
                String filePath = getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString();
                String fileName = "vogo-" + ts + ".mp4";
                filePath = filePath + "/" + fileName;
                corePlayer.getCorePlayer().stopRecording(filePath);
                recordButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_record, null));
            }
        }
    }

    /**
     * bindAndStartRendering binds corePlayer, so it must run before applyColors and initOverlays, which
     * both dereference the player.
     */
    private void onConnectedToPlayer() {
        bindAndStartRendering();
        applyColors();
        initOverlays();
        wifiHelper.start();
    }

    /**
     * Must only run while bound. The timeline sync is released first, then the listener is removed
     * so no more player events reach this activity, and corePlayer is nulled last.
     */
    private void releasePlayer() {
        timeLineSync.release();
        timeLineSync = null;
        corePlayer.getCorePlayer().removeListener(this);
        corePlayer = null;
    }

    /**
     * The update is parsed before initOverlays, so the overlays read the new slot, partner and
     * logo values.
     */
    private void onContentChanged(JSONObject json) {
        corePlayer.parseUpdate(json);
        initOverlays();
    }

    /**
     * Any PDF already shown is popped first. An empty Filename then only hides the preview and
     * container. Example: Filename "a.jpg" with displayAsked false shows the preview image and
     * hides the PDF container. The extension checks are made on the lowercased name, so "A.PDF"
     * counts as a PDF.
     */
    private void showDisplayFile(JSONObject jsonObject) {

        String fileName = jsonObject.optString("Filename", "");
        boolean displayAsked = jsonObject.optBoolean("displayAsked", false);
        boolean isPdf = (fileName.toLowerCase().endsWith("pdf"));
        boolean isImage = (fileName.toLowerCase().endsWith("png") || fileName.toLowerCase().endsWith("jpg") || fileName.toLowerCase().endsWith("jpeg"));
        if (pdfShowing) {
            getSupportFragmentManager().popBackStack();
            pdfShowing = false;
        }
        if (!fileName.isEmpty()) {
            File file = new File(fileName);
            if (isPdf) {
                // Above LOLLIPOP the PDF is shown in an embedded fragment. Otherwise it is opened
                // in an external viewer through a FileProvider URI with a read grant.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    PdfViewerFragment pdf = new PdfViewerFragment();
                    pdf.setTouchListener(new PdfViewerFragment.OnTouchListener() {
                        @Override
                        public void onTouch(MotionEvent event) {
                            // Only ACTION_DOWN on a replay-capable stream toggles the overlay. The channel
                            // switcher's visibility is used to tell whether the overlay is
                            // currently shown.
                            int action = (event.getAction() & MotionEvent.ACTION_MASK);

                            if (action != MotionEvent.ACTION_DOWN) {
                                return;
                            }

                            if ((corePlayer == null) || (!corePlayer.getCorePlayer().canReplay())) {
                                return;
                            }
                            boolean overlayVisible = channelSwitcher.getVisibility() == View.VISIBLE;
                            if (!overlayVisible) {
                                showOverlayFor(300, 5);
                            } else {
                                postOverlayTask(surfaceView.createFadeRunnable(300, 255, 0, true, false,
                                        255));
                            }
                        }
                    });
                    Bundle args = new Bundle();
                    args.putString("filename", fileName);
                    pdf.setArguments(args);
                    // Committing after the state has been saved would throw IllegalStateException.
                    // In that case the fragment is not added and pdfShowing stays false.
                    if (!getSupportFragmentManager().isStateSaved()) {
                        FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
                        tr.add(R.id.pdf_container, pdf, "pdf_renderer_basic");
                        tr.addToBackStack(null);
                        tr.commit();
                        pdfShowing = true;
                    }
                } else {
                    Uri imgUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".contentvogo", file);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(imgUri, "application/pdf");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                }
            } else if (isImage) {
                // Only the file name, not its full path, is passed to PlayerUtils.loadDrawable.
                Drawable drawable = PlayerUtils.loadDrawable(this, file.getName());
                previewImage.setImageDrawable(drawable);
            }
        }
        // Preview visibility follows the extension and container visibility follows displayAsked,
        // each on its own; with an empty Filename isImage is false, so the preview is hidden.
        previewImage.setVisibility(isImage ? View.VISIBLE : View.GONE);
        pdfContainer.setVisibility(displayAsked ? View.VISIBLE : View.GONE);

    }

    /**
     * The icons mirror the click handlers. Example: speed 0 shows the normal icon on the speed
     * button and the slow-down icon on the slow button. Speed 40 shows the speed-up icon and the
     * normal icon.
     */
    private void updateSpeedButtons() {
        if (corePlayer == null) {
            return;
        }
        boolean isLandscape = isLandscape();
        int speed = corePlayer.getCorePlayer().getSpeed();
        // Landscape tints the icons with the playback colour and portrait with the secondary
        // colour.
        speedButton.setImageDrawable(tintDrawable(ResourcesCompat.getDrawable(getResources(), speed == 0 ? R.drawable.ic_speed_normal : R.drawable.ic_speed_up, null), isLandscape ? getPlaybackColor() : getSecondaryColor()));
        slowButton.setImageDrawable(tintDrawable(ResourcesCompat.getDrawable(getResources(), speed == 100 || speed == 0 ? R.drawable.ic_speed_down : R.drawable.ic_speed_normal, null), isLandscape ? getPlaybackColor() : getSecondaryColor()));
    }

    /**
     * Worked example: requested 90000, current 30000 gives a delta of 60000, shown as "+1:00".
     * Without a requested position or an active seek, the spinner is shown only while waiting and
     * there is no long reception timeout.
     */
    private void updateTimeLabel() {
        if (requestedPosition != 0 && isSeeking()) {
            long delta = requestedPosition - getSeekPosition();
            timeLabel.setVisibility(View.VISIBLE);
            timeLabel.setText(formatTime(delta));
            progressBar.setVisibility(View.GONE);
        } else {
            timeLabel.setVisibility(View.GONE);
            int bufferingVisible = isWaiting && !getPlayer().getCorePlayer().isLongReceptionTimeout() ? View.VISIBLE : View.GONE;
            progressBar.setVisibility(bufferingVisible);
        }
    }

    /**
     * The scroll step becomes 15 while a position is requested and 5 when requestedPosition is 0,
     * and the label is refreshed with the new delta.
     */
    private void onRequestPositionChanged(JSONObject json) {
        requestedPosition = json.optLong("requestedPosition", 0);
        int updateInterval = requestedPosition == 0 ? 5 : 15;
        surfaceView.touchHandler.setScrollStep(updateInterval);
        updateTimeLabel();
    }

    /**
     * While there are markers, this calls goToNextMarker(false). Otherwise it seeks back by 15000.
     * forward() mirrors this with true and +15000.
     */
    private void rewind() {
        if (corePlayer == null) {
            return;
        }
        final PlaybackController player = corePlayer.getCorePlayer();
        if (hasMarkers) {
            player.goToNextMarker(false);
        } else {
            player.seek(-15000L);
        }
        surfaceView.scheduleHide(5);
    }

    /**
     * The optional colour argument defaults to the playback colour; the legacy layout uses the
     * secondary colour. The drawable passed in is tinted and returned, so calls can be nested
     * inside setImageDrawable.
     */
    private Drawable tintDrawable(Drawable drawable, int... color) {
        int newColor = color.length > 0 ? color[0] : getPlaybackColor();
        DrawableCompat.setTint(drawable, isLegacyLayout() ? getSecondaryColor() : newColor);
        return drawable;
    }

    private void forward() {
        if (corePlayer == null) {
            return;
        }
        final PlaybackController player = corePlayer.getCorePlayer();
        if (hasMarkers) {
            player.goToNextMarker(true);
        } else {
            player.seek(15000L);
        }
        surfaceView.scheduleHide(5);
    }

    /**
     * With the permission granted, recording toggles at once. Otherwise the guard flag is cleared
     * so the request is made even if it was made before; the tap itself does not start recording.
     */
    private void onRecordClicked() {
        if (PlayerUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            toggleRecording();
        } else {
            permissionRequested = false;
            requestStoragePermission();
        }
    }

    /**
     * The CGU is hidden for a Japanese default locale or when the CguHidden extra is true.
     */
    private boolean isCguHidden() {
        Bundle extras = getIntent().getExtras();
        boolean isJapanese = Locale.getDefault().getLanguage().equals("ja");
        return isJapanese || (extras != null && extras.getBoolean("CguHidden", false));
    }

    /**
     * hasMarkers mirrors whether the marker store has timestamps. setHasMarkers reloads drawables, so it
     * is only called when the value changes, not on every 100 ms tick.
     */
    private void syncMarkerState() {
        if (corePlayer == null || markerManager == null) {
            return;
        }
        boolean active = markerManager.hasTimestamps();
        if (active != hasMarkers) {
            setHasMarkers(active);
        }
    }

    private boolean isBackgroundAudio() {
        return withBackgroundAudio;
    }

    /**
     * Device info is posted to eventsBaseUrl + "/user" on each onCreate while the datasuccess
     * preference is absent and the CGU is not hidden.
     */
    private void requestUserData() {
        if (!isCguHidden()) {
            SharedPreferences prefs = getSharedPreferences("VogoTSharedPref", Context.MODE_PRIVATE);
            String dataSuccess = prefs.getString("datasuccess", null);
            if (dataSuccess == null) {
                com.braderel.coreplayer.PlayerUtils.postJsonInBackground(eventsBaseUrl + "/user", new JSONObject(PlayerUtils.collectDeviceInfo(this)), this);
            }
        }
    }

    /**
     * Order of binding: listener and window first, then the timeline gets the player and marker
     * store, then the surface is attached. A config read from a file intent is applied next.
     * TimeLineSync is created last, once the timeline is set up.
     */
    private void bindPlayer(SponsorInfo player) {
        if (player == null) {
            throw new IllegalArgumentException("Can not bind to a null Player !");
        }
        corePlayer = player;
        corePlayer.getCorePlayer().addListener(this);
        corePlayer.getCorePlayer().attachWindow(getWindow());

        timeLine.player = getPlayer().getCorePlayer();
        timeLine.setMarkerStore(markerManager);
        surfaceView.attach(this, null);

        String configFromFile = readFileFromIntent(getIntent());
        if (configFromFile != null && !configFromFile.isEmpty()) {
            corePlayer.getCorePlayer().setConfiguration(configFromFile);
        }

        timeLineSync = new TimeLineSync(this, getPlayer().getCorePlayer(), timeLine, false);
    }

    /**
     * From Android Q the primary external volume URI is used. DATE_ADDED is in seconds, matching
     * MediaStore. The file is copied in 8 KB chunks into the new MediaStore entry. Returns null
     * if a step throws; the original recording is deleted only once it is copied.
     */
    private Uri saveVideoToGallery(Context context, String displayName, String path) {
        String msgCategory = "❇️MainPlayer";
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME,
                    displayName);
            contentValues.put(MediaStore.Video.VideoColumns.DESCRIPTION, displayName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            contentValues.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000L);

            Uri uri = null;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                uri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            } else {
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            }

            // resolver.insert creates the MediaStore row that the copy below writes into through
            // openOutputStream.
            uri = resolver.insert(uri, contentValues);

            try (InputStream inputStream = new FileInputStream(path);
                 OutputStream outputStream = getContentResolver().openOutputStream(uri)) {
                // fixed-size buffer: a zero-length buffer would never reach end of stream
                byte[] bytes = new byte[8192];
                int count;
                while ((count = inputStream.read(bytes)) != -1) {
                    outputStream.write(bytes, 0, count);
                }
                outputStream.flush();
            } catch (Exception e) {
                Log.e(msgCategory, "exception while writing video: ", e);
                return null;
            }
            boolean fileDeleted = new File(path).delete();
            Log.e(msgCategory, "original video is deleted: " + fileDeleted);
            // The scanner broadcast is sent with the new content URI after the copy finishes.
            Intent broadCastIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            sendBroadcast(broadCastIntent);

            return uri;
        } catch (Exception e) {
            Log.e(msgCategory, "Saving progress pic to gallery failed", e);
            return null;
        }
    }

    /**
     * Asks at most once until onRecordClicked clears the flag. Both callbacks are empty, so the
     * result does not start a recording; the user taps record again. Request code 112 is the key
     * stored in permissionCallbacks.
     */
    private void requestStoragePermission() {
        if (permissionRequested) {
            //To prevent asking again and again for permission
            return;
        }
        permissionRequested = true;
        requestPermission(new WifiHelper.PermissionCallback() {
            @Override
            public void onGranted() {
            }

            @Override
            public void onDenied() {
            }
        }, Manifest.permission.WRITE_EXTERNAL_STORAGE, 112, "Access to storage is needed to save video clips", "Save clips");
    }

    private void setBackgroundAudio(boolean withBackgroundAudio) {
        this.withBackgroundAudio = withBackgroundAudio;
    }

    /**
     * Passing an empty JSONObject to showDisplayFile pops any PDF and hides both the preview and
     * the PDF container.
     */
    private void resetVideoView() {
        if (channelsContainer.getChildCount() > 0) {
            channelsContainer.removeAllViews();
        }
        surfaceView.setBackgroundImageVisibility(true);
        showDisplayFile(new JSONObject());
    }

    private void setAutoEnableWifiFlag(boolean autoEnableWifi) {
        this.autoEnableWifi = autoEnableWifi;
    }

    /**
     * On connect, with the network up and a player bound, the player is marked connected. If it
     * has no config yet, its state is cycled from Stopped to Rendering. The logger forwards
     * messages to the player's temporary debug messages for 10000. autoEnableWifi and
     * eventsBaseUrl are read here, so readBundleExtras must run first.
     */
    private WifiHelper createWifiHelper() {
        WifiHelper wifiHelper = new WifiHelper(new WifiHelper.ConnectListener() {
            @Override
            public void onConnect() {
                boolean isConnected = MainPlayer.this.wifiHelper.isNetworkConnected();
                if (isConnected && corePlayer != null) {
                    corePlayer.getCorePlayer().setConnectedToNetwork(true);
                    boolean isConfigMissing = corePlayer.getCorePlayer().getConfigJson() == null;
                    if (isConfigMissing) {
                        corePlayer.getCorePlayer().setPlaybackState(PlaybackController.PlaybackState.Stopped);
                        corePlayer.getCorePlayer().setPlaybackState(PlaybackController.PlaybackState.Rendering);
                    }
                }
            }
        }, this, this, new WifiHelper.WifiLogger() {
            @Override
            public void log(String message) {
                if (corePlayer != null) {
                    corePlayer.getCorePlayer().addTemporaryDebugMessage(message, 10000);
                }
            }
        }, this, autoEnableWifi, eventsBaseUrl);
        if (preferredSsid != null) {
            wifiHelper.setUserSsid(preferredSsid);
        }
        return wifiHelper;
    }


    /**
     * Examples: 45000 gives "+45s", -90000 gives "-1:30", 3723000 gives "+1:02:03" and 0 gives
     * "+0s". The sign comes from the original value and the digits from its absolute value.
     */
    private String formatTime(long value) {
        long absoluteValue = Math.abs(value);
        String format;
        int seconds = (int) (absoluteValue / 1000) % 60;
        int minutes = (int) ((absoluteValue / (1000 * 60)) % 60);
        int hours = (int) ((absoluteValue / (1000 * 60 * 60)));
        // Under a minute only the seconds are shown, and the "s" suffix is added below.
        if (absoluteValue < 60 * 1000) {
            format = String.format("%d", seconds);
        } else if (absoluteValue < 60 * 60 * 1000) {
            format = String.format("%d:%02d", minutes, seconds);
        } else {
            format = String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        format = (value >= 0 ? "+" : "-") + format;
        if (absoluteValue < 60 * 1000) {
            format = format + "s";
        }
        return format;
    }

    private void setBackground(String background) {
        this.background = background;
    }

    /**
     * Utility method to get the application's label
     *
     * @param context Context
     * @return appName
     */
    public static String getAppLabel(Context context) {
        // A labelRes of 0 means the label was declared as a literal string, which is held in
        // nonLocalizedLabel.
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    private void setBackgroundNotificationMessage(String backgroundNotificationMessage) {
        this.backgroundNotificationMessage = backgroundNotificationMessage;
    }

    private Drawable buildBackgroundDrawable() {
        return PlayerUtils.getDrawable(this, R.drawable.default_background, background);
    }

    private void setBackgroundReception(boolean withBackgroundReception) {
        this.withBackgroundReception = withBackgroundReception;
    }

    /**
     * The notification message falls back to the background_notification_message resource when no
     * extra set it.
     */
    private String getNotificationMessage() {
        return backgroundNotificationMessage == null ? getString(R.string.background_notification_message) : backgroundNotificationMessage;
    }

    /**
     * Channel updates stay blocked until onStateChanged sees Rendering again. lastState is saved
     * before the state changes, for getCurrentState. With background audio, rendering continues
     * and the selected channel is given a null view. Otherwise the state drops to Buffering. Then
     * clearView and releasePlayer run, so corePlayer is null afterwards.
     */
    private void pausePlayer() {
        corePlayer.getCorePlayer().setPreventChannelUpdate(true);
        lastState = corePlayer.getCorePlayer().getPlaybackState();
        if (isBackgroundAudio()) {
            corePlayer.getCorePlayer().setPlaybackState(PlaybackController.PlaybackState.Rendering);
            MediaSource selectedChannel = corePlayer.getCorePlayer().getCurrentMediaItem();
            if (selectedChannel != null) {
                corePlayer.getCorePlayer().setView(null, -100, selectedChannel.getIndex(), 1, 2);
            }
        } else {
            corePlayer.getCorePlayer().setPlaybackState(PlaybackController.PlaybackState.Buffering);
        }
        corePlayer.getCorePlayer().clearView(0);
        releasePlayer();
    }

    /**
     * Each key present replaces a field, and absent keys keep the field defaults. eventsBaseUrl
     * and screenOrientation are assigned whether or not their key exists. With null extras,
     * eventsBaseUrl stays null and screenOrientation keeps -1.
     */
    private void readBundleExtras(Bundle extras) {
        if (extras == null) {
            return;
        }
        if (extras.containsKey("background")) {
            setBackground(extras.getString("background"));
        }
        if (extras.containsKey("primaryColor")) {
            setPrimaryColor(extras.getInt("primaryColor", 0));
        }
        if (extras.containsKey("secondaryColor")) {
            setSecondaryColor(extras.getInt("secondaryColor", 0));
        }
        if (extras.containsKey("defaultTextHidden")) {
            setDefaultTextHidden(extras.getBoolean("defaultTextHidden", false));
        }
        if (extras.containsKey("defaultText")) {
            setDefaultText(extras.getString("defaultText"));
        }
        if (extras.containsKey("quitText")) {
            setQuitText(extras.getString("quitText"));
        }
        if (extras.containsKey("connectingText")) {
            setConnectingText(extras.getString("connectingText"));
        }
        if (extras.containsKey("playerTitle")) {
            setDialogTitle(extras.getString("playerTitle"));
        }
        if (extras.containsKey("dialogIcon")) {
            setDialogIcon(extras.getString("dialogIcon"));
        }
        if (extras.containsKey("backgroundNotificationMessage")) {
            setBackgroundNotificationMessage(extras.getString("backgroundNotificationMessage"));
        }
        if (extras.containsKey("autoFullscreen")) {
            setAutoFullscreen(extras.getBoolean("autoFullscreen"));
        }
        if (extras.containsKey("preferredSSID")) {
            setPreferredSsid(extras.getString("preferredSSID"));
        }
        if (extras.containsKey("withBackgroundAudio")) {
            setBackgroundAudio(extras.getBoolean("withBackgroundAudio"));
        }
        if (extras.containsKey("withBackgroundReception")) {
            setBackgroundReception(extras.getBoolean("withBackgroundReception"));
        }
        if (extras.containsKey("autoEnableWifi")) {
            setAutoEnableWifiFlag(extras.getBoolean("autoEnableWifi"));
        }
        eventsBaseUrl = extras.containsKey("vogoEventsBaseUrl") ? extras.getString("vogoEventsBaseUrl") : getString(R.string.default_events_base_url);
        screenOrientation = extras.containsKey("screenOrientation") ? extras.getInt("screenOrientation") : -1;
    }

    /**
     * Reads byte by byte, and ByteArrayOutputStream.toString() decodes the bytes with the platform
     * default charset. An IOException partway through returns what was read up to that point.
     */
    private String readFileAsString(String path) {
        File file = new File(path);
        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            inputStream = null;
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            int read;
            while ((read = inputStream.read()) != -1) {
                outputStream.write(read);
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return outputStream.toString();
    }

    private void onStreamRenderingChanged(JSONObject json) {
        setWaiting(json.optBoolean("isWaiting", false));
    }

    /**
     * A missing int field reads as 0 through optInt. The text size is the sent size plus 8 (size
     * 10 gives 18 sp). display_delay is the delay in milliseconds before this call's posted task
     * hides the view.
     */
    private void showSubtitles(JSONObject json) {
        String text = json.optString("text");
        int color = PlayerUtils.convertColor(json.optInt("color"));
        int size = json.optInt("size");
        int displayDelay = json.optInt("display_delay");
        final TextView subtitlesView = findViewById(R.id.subtitles_text);
        subtitlesView.setVisibility(View.VISIBLE);
        subtitlesView.setText(text);
        subtitlesView.setTextColor(color);
        subtitlesView.setTextSize(size + 8);
        subtitlesView.postDelayed(new Runnable() {
            @Override
            public void run() {
                subtitlesView.setVisibility(View.GONE);
            }
        }, displayDelay);
    }

    /**
     * Without a defaultText extra, the text is the default title and subtitle resources joined by
     * a newline.
     */
    public String getDefaultText() {
        return defaultText == null ? getString(R.string.default_text_title) + "\n" + getString(R.string.default_text_subtitle) : defaultText;
    }

    public void setDialogIcon(String dialogIcon) {
        this.dialogIcon = dialogIcon;
    }

    /**
     * Returns null while unbound, for example between onPause and the next bind.
     */
    SponsorInfo getPlayer() {
        return corePlayer;
    }

    public String getDialogTitle() {
        return dialogTitle == null ? getString(R.string.dialog_title) : dialogTitle;
    }

    /**
     * While bound, the player's button colours take the place of the colours from the extras.
     */
    public int getPlaybackColor() {
        return corePlayer != null ? corePlayer.getButtonNormalColor() : primaryColor;
    }

    public void setDefaultText(String defaultText) {
        this.defaultText = defaultText;
    }

    public int getSecondaryColor() {
        return corePlayer != null ? corePlayer.getButtonSelectedColor() : secondaryColor;
    }

    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
    }

    /**
     * Example: a call 1500 ms after onResume returns lastState, and a call 2500 ms after returns
     * the player's live state.
     */
    public PlaybackController.PlaybackState getCurrentState() {
        long time = System.currentTimeMillis();
        return lastResumeTime + 2000L > time ? lastState : corePlayer.getCorePlayer().getPlaybackState();
    }

    public void setPrimaryColor(int primaryColor) {
        this.primaryColor = primaryColor;
    }

    public boolean isAutoFullscreen() {
        return autoFullscreen;
    }

    public void setQuitText(String quitText) {
    }

    public void setSecondaryColor(int secondaryColor) {
        this.secondaryColor = secondaryColor;
    }

    public boolean isDefaultTextHidden() {
        return defaultTextHidden;
    }

    public boolean isFullScreenEnabled() {
        return fullScreenEnabled;
    }

    /**
     * Reads the current resource configuration, so it follows the orientation actually applied,
     * not the screenOrientation extra.
     */
    public boolean isLandscape() {
        Configuration config = getResources().getConfiguration();
        return config.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }


    /**
     * Compares measured heights, which are 0 before layout. rebuildChannelList therefore posts this
     * check instead of calling it directly.
     */
    public boolean isChannelListOverflowing() {
        ScrollView overlayScrollVertical = findViewById(R.id.overlay_scroll_vertical);
        LinearLayout channelList = findViewById(R.id.channels_container);
        if (channelList == null || overlayScrollVertical == null) {
            return false;
        } else {
            return channelList.getHeight() > overlayScrollVertical.getHeight();
        }
    }

    /**
     * Colours the portrait scroll arrows, the landscape channel list and the top image, then gives
     * each control button a circular pressed/normal background and a tinted icon. It ends by
     * rebuilding the channel list.
     */
    public void applyColors() {
        boolean isLandscape = isLandscape();
        if (!isLandscape) {
            if (scrollStartButton != null) {
                scrollStartButton.setColorFilter(new PorterDuffColorFilter(getPlayer().getButtonNormalColor(), PorterDuff.Mode.SRC_IN));
                scrollEndButton.setColorFilter(new PorterDuffColorFilter(getPlayer().getButtonNormalColor(), PorterDuff.Mode.SRC_IN));
            }
        }

        if (!isLegacyLayout()) {
            if (isLandscape()) {
                findViewById(R.id.channels_container).setBackgroundColor(getPlayer().getButtonNormalColor());
            }
            findViewById(R.id.top_image).setBackgroundColor(getPlayer().getButtonNormalColor());

        }
        // Alpha 200 out of 255 on the buttons' current backgrounds.
        int backgroundTransparency = 200;
        speedButton.getBackground().setAlpha(backgroundTransparency);
        recordButton.getBackground().setAlpha(backgroundTransparency);
        slowButton.getBackground().setAlpha(backgroundTransparency);
        rewindButton.getBackground().setAlpha(backgroundTransparency);
        forwardButton.getBackground().setAlpha(backgroundTransparency);
        captureButton.getBackground().setAlpha(backgroundTransparency);
        int fillColor;
        int activeColor;
        // In the non-legacy landscape layout, circles are filled with the secondary colour and
        // icons use the playback colour; in every other case the two colours swap.
        if (isLandscape && !isLegacyLayout()) {
            fillColor = getSecondaryColor();
        } else {
            fillColor = getPlaybackColor();
        }
        if (isLandscape && !isLegacyLayout()) {
            activeColor = getPlaybackColor();
        } else {
            activeColor = getSecondaryColor();
        }
        speedButton.setBackground(createCircleStateDrawable(getResources().getColor(R.color.button_pressed), fillColor));
        slowButton.setBackground(createCircleStateDrawable(getResources().getColor(R.color.button_pressed), fillColor));
        rewindButton.setBackground(createCircleStateDrawable(getResources().getColor(R.color.button_pressed), fillColor));
        forwardButton.setBackground(createCircleStateDrawable(getResources().getColor(R.color.button_pressed), fillColor));
        captureButton.setBackground(createCircleStateDrawable(getResources().getColor(R.color.button_pressed), fillColor));
        recordButton.setBackground(createCircleStateDrawable(getResources().getColor(R.color.button_pressed), fillColor));
        speedButton.setImageDrawable(tintDrawable(speedButton.getDrawable(), activeColor));
        slowButton.setImageDrawable(tintDrawable(slowButton.getDrawable(), activeColor));
        rewindButton.setImageDrawable(tintDrawable(rewindButton.getDrawable(), activeColor));
        forwardButton.setImageDrawable(tintDrawable(forwardButton.getDrawable(), activeColor));
        captureButton.setImageDrawable(tintDrawable(captureButton.getDrawable(), activeColor));
        expandButton.setImageDrawable(tintDrawable(expandButton.getDrawable()));
        surfaceView.invalidate();
        // The list is rebuilt so the thumbnails pick up the player's selected-button colour.
        rebuildChannelList();
    }

    /**
     * Recording needs replay, and either landscape or a stream that is not live.
     */
    public boolean isRecordingAllowed() {
        boolean isLandscapeOrNotLive = isLandscape() || (getPlayer() != null && getPlayer().getCorePlayer() != null ? !getPlayer().getCorePlayer().isLive() : false);
        return isLandscapeOrNotLive && corePlayer.getCorePlayer().canReplay();
    }

    /**
     * Posted with runOnUiThread so it can be called from any thread. It acts only when bound, in
     * landscape and with fullscreen enabled by config, and each call flips isFullscreen.
     */
    public void toggleFullScreen() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (corePlayer != null && isLandscape() && isFullScreenEnabled()) {
                    isFullscreen = !isFullscreen;
                    View toHide = isFullscreen ? primaryLayout : secondaryLayout;
                    View toDisplay = isFullscreen ? secondaryLayout : primaryLayout;
                    toHide.setVisibility(isFullscreen ? View.GONE : View.VISIBLE);
                    toDisplay.setVisibility(isFullscreen ? View.GONE : View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // The immersive flags hide both the status and navigation bars in
                        // fullscreen; SYSTEM_UI_FLAG_VISIBLE restores them.
                        int systemUiVisibility = isFullscreen ? (View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN) : View.SYSTEM_UI_FLAG_VISIBLE;
                        getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        ViewGroup.LayoutParams viewParams = surfaceView.getLayoutParams();
                        if (isFullscreen) {
                            corePlayer.getCorePlayer().getVideoWidth();
                            corePlayer.getCorePlayer().getVideoHeight();
                            // getRealSize needs API 17 (JELLY_BEAN_MR1), which explains the
                            // version check. It includes the areas of the system bars, so the
                            // surface is sized to the full physical display.
                            Display display = getWindowManager().getDefaultDisplay();
                            Point screenSize = new Point();
                            display.getRealSize(screenSize);
                            viewParams.width = screenSize.x;
                            viewParams.height = screenSize.y;
                        } else {
                            viewParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                            viewParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        }
                        surfaceView.setLayoutParams(viewParams);
                    }
                }

            }
        });


    }

    /**
     * The whole channel list is rebuilt rather than patched.
     */
    void onChannelsChanged() {
        rebuildChannelList();
    }

    /**
     * parseUpdate runs first so that colours, overlays and markers read the new config. Then each
     * control's visibility is derived from the player's capabilities and state. The storage
     * permission is requested whenever recording is possible; its guard flag keeps later config
     * changes from asking again.
     */
    void onConfigChanged(JSONObject config) {
        corePlayer.parseUpdate(config);
        applyRoamingConfig(config);
        applyColors();
        initOverlays();
        refreshMarkers();
        int stateOrdinal = getPlayer().getCorePlayer().getPlaybackState().ordinal();
        // "isPastBuffering" is true only for states after Buffering; the timeline and controls show
        // only then and only for replay-capable streams.
        boolean isPastBuffering = stateOrdinal > (PlaybackController.PlaybackState.Buffering).ordinal();
        captureButton.setVisibility(corePlayer.getCorePlayer().canAddMarkers() ? View.VISIBLE : View.GONE);
        recordButton.setVisibility(corePlayer.getCorePlayer().canRecord() ? View.VISIBLE : View.GONE);
        channelSwitcher.setVisibility((!corePlayer.getCorePlayer().canReplay() || corePlayer.getCorePlayer().getMediaItems().size() <= 0) ? View.GONE : View.VISIBLE);
        timeLine.setVisibility((!isPastBuffering || !corePlayer.getCorePlayer().canReplay()) ? View.INVISIBLE : View.VISIBLE);
        titleText.setVisibility((isRecordingAllowed()) ? View.VISIBLE : View.INVISIBLE);
        controlsLayout.setVisibility((!isPastBuffering || !corePlayer.getCorePlayer().canReplay()) ? View.GONE : View.VISIBLE);
        if (corePlayer.getCorePlayer().canRecord()) {
            requestStoragePermission();
        }
    }

    /**
     * When an image slot is set, the GIF view shows that slot's images and link and the partner
     * row is hidden. Otherwise the four partner images each get their own drawable and link. Both
     * logos are updated in either case.
     */
    public void initOverlays() {
        if (corePlayer == null)
            return;
        CustomGifView gifImageView = findViewById(R.id.gif_image);

        LinearLayout imageOverlay = findViewById(R.id.image_overlay);
        if (corePlayer.getImageSlot() != SponsorInfo.ImageSlot.None) {
            imageOverlay.setVisibility(View.INVISIBLE);
            gifImageView.setVisibility(View.VISIBLE);
            gifImageView.setGifInputStreams(corePlayer.getImageUrlForSlot());
            setImageLink(gifImageView, null, corePlayer.getLinkUrlForSlot(), true);
            gifImageView.invalidate();
        } else {
            gifImageView.setVisibility(View.INVISIBLE);
            imageOverlay.setVisibility(View.VISIBLE);
            ImageView imageView1 = findViewById(R.id.partner_image_1);
            setImageWithLink(imageView1, corePlayer.getPartner1Drawable(), corePlayer.getPartner1Url());
            ImageView imageView2 = findViewById(R.id.partner_image_2);
            setImageWithLink(imageView2, corePlayer.getPartner2Drawable(), corePlayer.getPartner2Url());
            ImageView imageView3 = findViewById(R.id.partner_image_3);
            setImageWithLink(imageView3, corePlayer.getPartner3Drawable(), corePlayer.getPartner3Url());
            ImageView imageView4 = findViewById(R.id.partner_image_4);
            setImageWithLink(imageView4, corePlayer.getPartner4Drawable(), corePlayer.getPartner4Url());
        }
        ImageView mainLogo = findViewById(R.id.logo_image);
        mainLogo.setImageDrawable(corePlayer.getLogoDrawable());
        ImageView image = findViewById(R.id.main_logo);
        image.setImageDrawable(corePlayer.getMainLogoDrawable());
    }

    /**
     * Only the selected flag of the existing thumbnails changes; nothing is rebuilt, and a null
     * current item leaves them untouched.
     */
    void onCurrentChannelChanged() {
        MediaSource current = getPlayer().getCorePlayer().getCurrentMediaItem();
        if (current == null) {
            return;
        }
        for (int channelIndex : channelViews.keySet()) {
            GStreamerSurfaceView channelView = channelViews.get(channelIndex);
            channelView.setSelected(channelIndex == current.getIndex());
            channelView.invalidate();
        }
    }

    /**
     * Removes and rebuilds one thumbnail per media item on each call. position counts from 1.
     * Landscape uses full-width rows 200 px high with no margin. Portrait uses 200 by 200 tiles
     * with a right margin of 20 and the channel background colour. The thumbnail matching the
     * current item is selected.
     */
    public void rebuildChannelList() {
        if (channelsContainer.getChildCount() > 0) {
            channelsContainer.removeAllViews();
        }
        channelViews.clear();
        MediaSource selectedChannel = getPlayer().getCorePlayer().getCurrentMediaItem();
        boolean isLandscape = isLandscape();
        int position = 0;
        List<? extends MediaSource> playlist = corePlayer.getCorePlayer().getMediaItems();
        for (MediaSource mediaSource : playlist) {
            position++;
            float margin = getResources().getDimension(getResources().getBoolean(R.bool.large_channel_margin) ? R.dimen.channel_margin_large : R.dimen.channel_margin);
            if (isLandscape || isLegacyLayout()) {
                margin = 0.0f;
            }
            final GStreamerSurfaceView surfaceChild = new GStreamerSurfaceView(getApplicationContext(), position, margin);
            surfaceChild.setButtonTitle(mediaSource.getTitle());
            surfaceChild.setBackgroundColor(getPlayer().getButtonSelectedColor());
            surfaceChild.setId(mediaSource.getIndex() + 10);
            boolean isSourceFile = mediaSource.getType() == MediaSource.MediaType.File;
            surfaceChild.setChannelIsFile(isSourceFile);
            surfaceChild.attach(this, mediaSource);
            LinearLayout.LayoutParams surfaceViewLayout = (isLandscape) ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200) :
                    new LinearLayout.LayoutParams(200, 200);
            surfaceChild.setLayoutParams(surfaceViewLayout);
            if (isLandscape || isLegacyLayout()) {
                // The params object is already set on the child, so the margins set here still
                // apply when it is added below.
                surfaceViewLayout.setMargins(1, 1, 1, 1);
            } else {
                channelsContainer.setBackgroundColor(getResources().getColor(R.color.channels_background));
                surfaceViewLayout.setMargins(1, 1, 20, 1);
            }
            channelsContainer.addView(surfaceChild);
            surfaceChild.setVisibility(View.VISIBLE);
            surfaceChild.setSelected(selectedChannel != null && mediaSource.getIndex() == selectedChannel.getIndex());
            surfaceChild.invalidate();
            channelViews.put(mediaSource.getIndex(), surfaceChild);
        }
        // The overflow check is posted so it runs after this rebuild has been laid out; only
        // landscape shows the expand button.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isLandscape()) {
                    expandButton.setVisibility(isChannelListOverflowing() ? View.VISIBLE : View.INVISIBLE);
                }
            }
        });

        boolean isPastBuffering = getPlayer().getCorePlayer().getPlaybackState().ordinal() > PlaybackController.PlaybackState.Buffering.ordinal();
        boolean longReceptionTimeout = getPlayer().getCorePlayer().isLongReceptionTimeout();
        // The controls need a replay-capable player past Buffering. A long reception timeout hides
        // them, the secondary layout and the title text.
        controlsLayout.setVisibility((isPastBuffering && corePlayer.getCorePlayer().canReplay() && !longReceptionTimeout) ? View.VISIBLE : View.INVISIBLE);
        secondaryLayout.setVisibility((isPastBuffering && !isFullscreen && !longReceptionTimeout) ? View.VISIBLE : View.GONE);
        titleText.setVisibility(!isPastBuffering || longReceptionTimeout || !isRecordingAllowed() ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * The toast is posted to the UI thread because this is reached from player events.
     */
    void showTooOldToast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainPlayer.this, getString(R.string.player_too_old, getAppLabel(MainPlayer.this)), Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * The callback is stored before asking so onRequestPermissionsResult can find it. When the
     * system advises a rationale, the dialog is shown first and its OK button makes the request;
     * otherwise the request is made directly. runOnUiThread runs at once on the main thread and
     * posts from any other.
     */
    @Override
    public void requestPermission(final WifiHelper.PermissionCallback callback, final String permission, final Integer requestCode, final String message, final String title) {
        permissionCallbacks.put(requestCode, callback);
        runOnUiThread(ActivityCompat.shouldShowRequestPermissionRationale(this, permission) ? (new DialogRunnable(this, this, title, message, this, permission, requestCode)) : new Runnable() {
            @Override
            public void run() {
                ActivityCompat.requestPermissions(MainPlayer.this, new String[]{permission}, requestCode);
            }
        });
    }

    void onPositionChanged(JSONObject json) {
        updateTitleTexts();
    }

    /**
     * Keys are read one after another inside a single try, so a value of the wrong type throws and
     * the keys after it are skipped. Example: a non-numeric "RoamingThreshold" leaves
     * "RoamingMinLevel" and "FullScreen" unread.
     */
    void applyRoamingConfig(JSONObject json) {
        try {
            if (json.has("WithRoaming")) {
                AppSettings.roamingEnabled = json.getBoolean("WithRoaming");
            }
            if (json.has("RoamingThreshold")) {
                AppSettings.roamingThreshold = json.getInt("RoamingThreshold");
            }
            if (json.has("RoamingMinLevel")) {
                AppSettings.rssiLimit = json.getInt("RoamingMinLevel");
            }
            if (json.has("FullScreen")) {
                fullScreenEnabled = json.getBoolean("FullScreen");
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The lookahead split keeps the clip-name prefix at the start of parts[1]. For a path ending
     * in the Movies directory followed by the clip file, parts[1] is a slash plus the file name,
     * and removing the slash leaves the file name as the gallery title. The clip is then shared if
     * the player allows sharing, or a toast reports it saved.
     */
    void onRecordFileCreated(JSONObject jsonObject) {
        String filePath = jsonObject.optString("Filename");
        String[] parts = filePath.split("(?=/vogo)");
        String path = parts[1];
        String title = path.replace("/", "");
        Uri uri = saveVideoToGallery(this, title, filePath);
        if (corePlayer.isShareEnabled() && jsonObject.has("Filename")) {
            shareVideo(uri);
        } else {
            Toast.makeText(this, getString(R.string.clip_saved), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With debug off, the subtitle is set to an empty string, which clears any debug text. With
     * debug on, the four debugOptions entries select what getDebugString reports.
     */
    public void updateOverlayText() {
        String result = "";
        if (AppSettings.debugMode != 0) {
            PlaybackController controller = corePlayer.getCorePlayer();
            int[] direction = AppSettings.debugOptions;
            result = controller.getDebugString(direction[0], direction[1], direction[2], direction[3]);
        }
        surfaceView.setSubtitle(result);
        surfaceView.invalidate();
    }

    /**
     * The first line of the status text becomes the upper-case title, and the remaining lines are
     * joined into the detail text, which is hidden when there are none. Example: "live\nCam 2\nHD"
     * gives the title "LIVE" and the detail "Cam 2\nHD". In landscape the title is made opaque for
     * a stream that is not live. For a live stream it is made transparent only when the timeline's
     * alpha is exactly 1.
     */
    public void updateTitleTexts() {
        String statusText = getPlayer().buildStatusText();
        String[] lines = statusText.split("\n");
        titleText.setText(lines[0].toUpperCase());
        helpText.setText(getString(R.string.help_text).toUpperCase());
        StringBuilder remaining = new StringBuilder();
        if (lines.length > 1) {
            remaining.append(lines[1]);
            for (int i = 2; i < lines.length; i++) {
                remaining.append("\n").append(lines[i]);
            }
        }
        titleText.setVisibility(isRecordingAllowed() ? View.VISIBLE : View.INVISIBLE);
        if (isLandscape()) {
            if (!getPlayer().getCorePlayer().isLive()) {
                titleText.setAlpha(1f);
            } else {
                if (timeLine.getAlpha() == 1) {
                    titleText.setAlpha(0f);
                }
            }
        }
        helpText.setTextColor(getPlayer().getTextColor());
        titleText.setTextColor(getPlayer().getTextColor());
        detailText.setText(remaining.toString());
        detailText.setVisibility(remaining.toString().isEmpty() ? View.GONE : View.VISIBLE);
        detailText.setTextColor(getPlayer().getTextColor());
    }

    /**
     * A timeout hides the spinner and the controls. Without one, the controls reappear only
     * for a replay-capable stream past Buffering.
     */
    public void onTimeoutInBackground(boolean hasTimeout) {
        if (hasTimeout) {
            progressBar.setVisibility(View.GONE);
        }
        surfaceView.invalidate();
        boolean isPastBuffering = getPlayer().getCorePlayer().getPlaybackState().ordinal() > PlaybackController.PlaybackState.Buffering.ordinal();
        controlsLayout.setVisibility((isPastBuffering && !hasTimeout && getPlayer().getCorePlayer().canReplay()) ? View.VISIBLE : View.GONE);
        secondaryLayout.setVisibility(!hasTimeout ? View.VISIBLE : View.GONE);
    }

    /**
     * Dispatches each player event to its handler; events not listed are ignored.
     */
    @Override
    public void onPlayerEvent(PlaybackController player, PlaybackController.PlayerEvent event, JSONObject json) {
        switch (event) {
            case ConfigChanged:
                onConfigChanged(json);
                break;
            case ChannelsChanged:
                onChannelsChanged();
                break;
            case StateChanged:
                onStateChanged(json);
                break;
            case PlayerTooOldButCompatible:
                showTooOldToast();
                break;
            case ContentChanged:
                onContentChanged(json);
                break;
            case SubtitlesReceived:
                showSubtitles(json);
                break;
            case StreamRenderingChanged:
                onStreamRenderingChanged(json);
                break;
            case TimeoutInBackground:
                // A TimeoutInBackground event without a boolean hasTimeout is logged and otherwise
                // ignored.
                try {
                    onTimeoutInBackground(json.getBoolean("hasTimeout"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case CurrentChannelChanged:
                onCurrentChannelChanged();
                break;
            case SpeedChanged:
                onSpeedChanged(json);
                break;
            case PositionChanged:
                onPositionChanged(json);
                break;
            case RecordFileCreated:
                onRecordFileCreated(json);
                break;
            case DisplayAsked:
                showDisplayFile(json);
                break;
            case RequestPositionChanged:
                onRequestPositionChanged(json);
                break;
            default:
                break;
        }
    }

    /**
     * The hide timer restarts when a drag ends, matching the cancelHide in onDragStarted, and the
     * event is then forwarded to the timeline sync.
     */
    @Override
    public void onDragEnded(TimeLineView timeLineView) {
        surfaceView.scheduleHide(5);
        if (timeLineSync != null) {
            timeLineSync.onDragEnded(timeLineView);
        }
    }

    /**
     * A speed change redraws the surface, the status texts and both speed icons.
     */
    void onSpeedChanged(JSONObject json) {
        View main = findViewById(R.id.surface_view);
        main.invalidate();
        updateTitleTexts();
        updateSpeedButtons();
    }

    /**
     * Active means bound and at Buffering or a later state, the same test canAddMarkers uses.
     */
    @Override
    public boolean isActive() {
        return corePlayer != null && corePlayer.getCorePlayer().getPlaybackState().ordinal() >= PlaybackController.PlaybackState.Buffering.ordinal();
    }

    /**
     * Reaching Rendering re-enables the channel updates blocked in pausePlayer, shows the overlay
     * after 1000 ms and rebuilds the channel list. Any other state clears the waiting flag. A
     * missing state field is read as 0.
     */
    public void onStateChanged(JSONObject json) {
        PlaybackController.PlaybackState state = PlaybackController.PlaybackState.fromValue(json.optInt("state", 0));
        if (state == PlaybackController.PlaybackState.Rendering) {
            corePlayer.getCorePlayer().setPreventChannelUpdate(false);
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showOverlayFor(1000, 8);
                }
            }, 1000L);
            rebuildChannelList();
        }
        if (state != PlaybackController.PlaybackState.Rendering) {
            setWaiting(false);
        }
    }

    @Override
    public boolean isChangingConfigurations() {
        return super.isChangingConfigurations();
    }

    /**
     * Timeline position changes go to the timeline sync only while it exists.
     */
    @Override
    public void onPositionChanged(TimeLineView timeLineView, long position) {
        if (timeLineSync != null) {
            timeLineSync.onPositionChanged(timeLineView, position);
        }
    }

    @Override
    public boolean canAddMarkers() {
        return corePlayer != null && corePlayer.getCorePlayer().getPlaybackState().ordinal() >= PlaybackController.PlaybackState.Buffering.ordinal();
    }

    /**
     * Every context menu item is passed to DebugMenu and reported as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        DebugMenu.toggleDebugOption(item);
        return true;
    }

    /**
     * Order matters. The orientation is captured before any lock, and the extras are read before
     * the CGU check and before initViews and createWifiHelper, which use them. The CGU hand-off
     * returns before any view exists. The tick loop starts here but does nothing until a player is
     * bound.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiHandler = new Handler(getMainLooper());

        initialOrientation = getResources().getConfiguration().orientation;
        readBundleExtras(getIntent().getExtras());
        if (shouldShowCgu()) {
            openCguActivity(screenOrientation);
            return;
        }
        requestUserData();
        if (screenOrientation != -1) {
            setRequestedOrientation(screenOrientation == 0 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        int timelineScale = 1;
        if (savedInstanceState != null) {
            timelineScale = savedInstanceState.getInt(StateKeys.timelineScaleRatioKey);
            lastState = PlaybackController.PlaybackState.fromValue(savedInstanceState.getInt(StateKeys.savedStateKey));
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initViews(timelineScale);
        setHasMarkers(false);
        wifiHelper = createWifiHelper();
        uiHandler.post(tickRunnable);
        expanded = false;
        // Each tap scrolls the channel list and then flips expanded. The first tap scrolls to the
        // bottom, the second to the top, and so on, with the icon chosen from the value before the
        // flip.
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollOverlay(expanded, true);
                expandButton.setImageDrawable(tintDrawable(ResourcesCompat.getDrawable(getResources(), expanded ? R.drawable.ic_collapse : R.drawable.ic_expand, null)));
                expanded = !expanded;
            }
        });
    }

    /**
     * Called for the view that setupDebugTapToggle registered while debug mode is on; DebugMenu
     * fills the menu using the current player, which may be null.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        DebugMenu.buildDebugMenu(this, menu, v, menuInfo, corePlayer);
    }

    /**
     * Removing the callbacks stops the self-rescheduling tick and the service poll from outliving
     * the activity.
     */
    @Override
    public void onDestroy() {
        tickCounter = 0;
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * The back key pauses PlayerState before anything else. isNotPlaying was read before that
     * pause. Only when background play is allowed does the press go to handleBackPress, which may
     * show the one-time dialog.
     */
    @Override
    public boolean onKeyDown(int code, KeyEvent event) {
        boolean isBackKey = code == KeyEvent.KEYCODE_BACK;
        boolean isBackgroundPlayAllowed = isBackgroundPlayAllowed();
        boolean isNotPlaying = !PlayerState.getInstance().state.isPlaying();

        if (code == KeyEvent.KEYCODE_BACK) {
            PlayerState.getInstance().state.pause();
        }

        if (isBackKey && isBackgroundPlayAllowed && isNotPlaying) {
            return handleBackPress(code, event);
        }

        return super.onKeyDown(code, event);
    }

    /**
     * The PDF fragment is popped before the state is saved. The player is unbound here, so
     * corePlayer stays null until onResume binds it again.
     */
    @Override
    public void onPause() {
        if (pdfShowing) {
            getSupportFragmentManager().popBackStack();
            pdfShowing = false;
        }
        if (corePlayer != null) {
            pausePlayer();
        }
        super.onPause();
    }

    /**
     * An empty grantResults array leaves the callback stored. Only the first result is checked,
     * which suits requestPermission because it always asks for a single permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0) {
            if (permissionCallbacks.get(requestCode) == null) {
                return;
            }
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionCallbacks.get(requestCode).onGranted();
            } else {
                permissionCallbacks.get(requestCode).onDenied();
            }
            permissionCallbacks.remove(requestCode);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * With a service player already present, the activity binds at once and reapplies the player's
     * config after 500 ms, skipping that step if it was unbound in between. Otherwise it starts
     * the service and polls. lastResumeTime is set last, so getCurrentState returns lastState for
     * the next 2000 ms.
     */
    @Override
    public void onResume() {
        super.onResume();
        PlayerState.getInstance().state.resume();
        if (PlayerService.getPlayer() != null) {
            onConnectedToPlayer();
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (corePlayer == null) {
                        return;
                    }
                    onConfigChanged(corePlayer.getCorePlayer().getConfigJson());
                }
            }, 500L);
        } else {
            startAndWaitForService();
        }
        if (corePlayer != null) {
            onTimeoutInBackground(corePlayer.getCorePlayer().isLongReceptionTimeout());
        }

        lastResumeTime = System.currentTimeMillis();
    }

    /**
     * The state is saved as an ordinal, or 0 when no state was recorded, and onCreate reads it
     * back through fromValue.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstance) {
        super.onSaveInstanceState(savedInstance);
        savedInstance.putInt(StateKeys.timelineScaleRatioKey, timeLine.getScaleRatio());
        savedInstance.putInt(StateKeys.savedStateKey, lastState != null ? lastState.ordinal() : 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * The service stops when its player is at Listening or an earlier state, or when background
     * play is not allowed and this stop is not a configuration change. Otherwise keepRunning is
     * called, so rotation does not stop the service. The Wi-Fi helper stops on every onStop and
     * restarts in onConnectedToPlayer.
     */
    @Override
    protected void onStop() {
        PlayerState.getInstance().state.stop();
        boolean isBackgroundPlayDenied = !isBackgroundPlayAllowed();
        if (PlayerService.getInstance() != null) {
            if ((PlayerService.getPlayer() != null && PlayerService.getPlayer().getCorePlayer().getPlaybackState().ordinal() <= PlaybackController.PlaybackState.Listening.ordinal())
                    || (isBackgroundPlayDenied && !isChangingConfigurations())) {
                PlayerService.stop(this);
            } else {
                PlayerService.getInstance().keepRunning();
            }
        }
        wifiHelper.stop();
        super.onStop();
    }

    /**
     * The hide timer is cancelled so the overlay stays up for the whole drag.
     */
    @Override
    public void onDragStarted(TimeLineView timeLineView) {
        surfaceView.cancelHide();
        if (timeLineSync != null) {
            timeLineSync.onDragStarted(timeLineView);
        }
    }

    /**
     * Markers are reloaded only when the latest config diff contains a "Markers" key, so unrelated
     * updates leave the marker store as it is.
     */
    void refreshMarkers() {
        JSONObject config = corePlayer.getCorePlayer().getConfigJsonDiff();
        if (config != null && config.has("Markers")) {
            markerManager.setMarkers(corePlayer.getCorePlayer().getMarkers());
        }
    }

    /**
     * Removing the previous task drops a fade that has not run yet, so the most recent request
     * decides the overlay's final state.
     */
    public void postOverlayTask(Runnable task) {
        if (pendingRunnable != null) {
            uiHandler.removeCallbacks(pendingRunnable);
        }
        pendingRunnable = task;
        uiHandler.post(task);
    }

    public void setAutoFullscreen(boolean autoFullscreen) {
        this.autoFullscreen = autoFullscreen;
    }

    public String getConnectingText() {
        return connectingText == null ? getString(R.string.connecting) : connectingText;
    }

    public void setConnectingText(String connectingText) {
        this.connectingText = connectingText;
    }

    /**
     * Falls back to the ic_dialog drawable when PlayerUtils does not find a resource for
     * dialogIcon.
     */
    public int getDialogIconRes() {
        return PlayerUtils.findDrawableResourceId(this, dialogIcon, R.drawable.ic_dialog);
    }

    public void setDefaultTextHidden(boolean defaultTextHidden) {
        this.defaultTextHidden = defaultTextHidden;
    }
}
