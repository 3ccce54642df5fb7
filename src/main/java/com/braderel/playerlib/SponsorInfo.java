/*
 * Holds sponsor branding for a player: partner images and link urls, logos, button colours, share
 * settings, and which partner slot is the visible one. Values come from two sources. applyExtras
 * copies a Bundle and also forwards pay tier channel names and a base url to the
 * PlaybackController. parseUpdate applies JSON updates, but it leaves the images and logos that
 * came through the extras in place. The getters turn stored image urls into drawables through
 * PlayerUtils, and buildStatusText and getTextColor read live state from the same controller.
 */
package com.braderel.playerlib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import org.json.JSONObject;

class SponsorInfo  {
    Context context;
    /**
     * Created from PlayerFactory in the constructor and handed out by getCorePlayer.
     */
    com.braderel.coreplayer.PlaybackController corePlayer;

    /**
     * Copy of the last non-null bundle given to applyExtras; null before that, which makes
     * hasExtra false for every key.
     */
    private Bundle extras;

    /**
     * Image fields start empty, but parseUpdate stores null in them when a JSON key is missing.
     */
    private String logoImage = "";
    private String partner1Image = "";
    /**
     * Moved by setImageSlotIfGif; the partner setters run in order 1 to 4, so the last GIF among
     * them wins.
     */
    private ImageSlot imageSlot = ImageSlot.None;
    private String partner2Image = "";
    private String partner3Image = "";
    public String partner4Image = "";
    private String mainLogo = "";
    private String partner1Url = "";
    private String partner2Url = "";
    private String partner3Url = "";
    public String partner4Url = "";
    /**
     * Brand colour until primaryColor in the extras or clrButtonNormal in an update replaces it.
     */
    private int buttonNormalColor = AppSettings.brandColor;
    private int buttonSelectedColor = Color.WHITE;
    private String shareHashtag = "";
    private boolean canShare = false;

    SponsorInfo(Context context) {
        this.context = context;
        this.corePlayer = com.braderel.coreplayer.PlayerFactory.create(context);
        // Start url from resources; a vogoEventsBaseUrl extra replaces it.
        this.corePlayer.setUrl(this.context.getString(R.string.vogoRootUrl));
    }

    private void setCanShare(boolean canShare) {
        this.canShare = canShare;
    }

    private void setLogoImage(String v) {
        this.logoImage = v;
    }

    private void setMainLogo(String v) {
        this.mainLogo = v;
    }

    private void setPartner1Image(String v) {
        partner1Image = v;
        setImageSlotIfGif(v, ImageSlot.Parter1Img);
    }

    private void setPartner1Url(String v) {
        partner1Url = v;
    }

    private void setPartner2Image(String v) {
        partner2Image = v;
        setImageSlotIfGif(v, ImageSlot.Parter2Img);
    }

    private void setPartner2Url(String v) {
        partner2Url = v;
    }

    private void setPartner3Image(String v) {
        partner3Image = v;
        setImageSlotIfGif(v, ImageSlot.Parter3Img);
    }

    private void setPartner3Url(String v) {
        partner3Url = v;
    }

    private void setPartner4Image(String v) {
        partner4Image = v;
        setImageSlotIfGif(v, ImageSlot.Parter4Img);
    }

    private void setPartner4Url(String v) {
        partner4Url = v;
    }

    private void setButtonNormalColor(int v) {
        buttonNormalColor = v;
    }

    private void setButtonSelectedColor(int v) {
        buttonSelectedColor = v;
    }

    private void setShareHashtag(String v) {
        shareHashtag = v;
    }

    /**
     * Gives an empty string for a missing key or when reading the key throws.
     */
    private String optString(JSONObject obj, String key) {
        try {
            return obj.has(key) ? obj.getString(key)
                    : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Same as optString but gives null, so a missing image key clears the stored image.
     */
    private String optStringOrNull(JSONObject obj, String key) {
        try {
            return obj.has(key) ? obj.getString(key)
                    : null;
        } catch (Exception e) {
            return null;
        }
    }

    private boolean hasExtra(String key) {
        return extras != null && extras.containsKey(key);
    }

    /**
     * A null bundle is ignored and keeps the earlier extras. The copy is kept so that later key
     * changes in the caller's bundle do not change what hasExtra sees.
     */
    public void applyExtras(Bundle extras) {
        if (null == extras) {
            return;
        }
        this.extras = (Bundle) extras.clone();
        if (extras.containsKey("primaryColor")) {
            setButtonNormalColor(extras.getInt("primaryColor", 0));
        }
        // Reset before the sponsor setters so only GIFs in this bundle pick the slot: sponsor2
        // "a.gif" and sponsor4 "b.GIF" give Parter4Img.
        setImageSlot(ImageSlot.None);
        if (extras.containsKey("sponsor1")) {
            setPartner1Image(extras.getString("sponsor1"));
        }
        if (extras.containsKey("sponsor2")) {
            setPartner2Image(extras.getString("sponsor2"));
        }
        if (extras.containsKey("sponsor3")) {
            setPartner3Image(extras.getString("sponsor3"));
        }
        if (extras.containsKey("sponsor4")) {
            setPartner4Image(extras.getString("sponsor4"));
        }
        if (extras.containsKey("mainLogo")) {
            setMainLogo(extras.getString("mainLogo"));
        }
        if (extras.containsKey("sponsor5")) {
            setLogoImage(extras.getString("sponsor5"));
        }
        if (extras.containsKey("payTierId1")) {
            // Each payTierId key, 1 to 10, is passed on as the channel name for that number.
            this.corePlayer.setChannelName(1, extras.getString("payTierId1"));
        }
        if (extras.containsKey("payTierId2")) {
            this.corePlayer.setChannelName(2, extras.getString("payTierId2"));
        }
        if (extras.containsKey("payTierId3")) {
            this.corePlayer.setChannelName(3, extras.getString("payTierId3"));
        }
        if (extras.containsKey("payTierId4")) {
            this.corePlayer.setChannelName(4, extras.getString("payTierId4"));
        }
        if (extras.containsKey("payTierId5")) {
            this.corePlayer.setChannelName(5, extras.getString("payTierId5"));
        }
        if (extras.containsKey("payTierId6")) {
            this.corePlayer.setChannelName(6, extras.getString("payTierId6"));
        }
        if (extras.containsKey("payTierId7")) {
            this.corePlayer.setChannelName(7, extras.getString("payTierId7"));
        }
        if (extras.containsKey("payTierId8")) {
            this.corePlayer.setChannelName(8, extras.getString("payTierId8"));
        }
        if (extras.containsKey("payTierId9")) {
            this.corePlayer.setChannelName(9, extras.getString("payTierId9"));
        }
        if (extras.containsKey("payTierId10")) {
            this.corePlayer.setChannelName(10, extras.getString("payTierId10"));
        }
        if (extras.containsKey("vogoEventsBaseUrl")) {
            this.corePlayer.setUrl(extras.getString("vogoEventsBaseUrl"));
        }
    }

    public enum ImageSlot {
        /**
         * None means no partner slot is visible.
         */
        None,
        Parter1Img,
        Parter2Img,
        Parter3Img,
        Parter4Img,
    }

    /**
     * visible image slot
     */
    public void setImageSlot(ImageSlot v) {
        imageSlot = v;
    }

    /**
     * Applies an update unless it is not newer than the last one.
     *
     * @param json update json
     */
    void parseUpdate(JSONObject json) {
        // An update with no current_timestamp always applies. One with a timestamp must be greater
        // than the last: after 100, 100 is ignored and 101 is applied and stored. Since
        // lastTimestamp starts at 0, a timestamp of 0 or less is ignored. Any exception ends the
        // update silently, with fields set before it kept and the timestamp already advanced.
        try {
            if (json.has("current_timestamp")) {
                long t = json.getLong("current_timestamp");
                if (t <= lastTimestamp) {
                    return;
                }
                lastTimestamp = t;
            }

            // The slot is reset before the partner setters run, so a slot from an earlier update
            // does not outlive its GIF. A GIF given in the extras takes its slot again in turn.
            setImageSlot(ImageSlot.None);
            // values passed in the extras are not overridden
            if (!hasExtra("sponsor5")) {
                setLogoImage(optStringOrNull(json, "img_logo"));
            }
            // With sponsor1 in the extras, the partner url from JSON is skipped too and keeps its
            // earlier value.
            if (!hasExtra("sponsor1")) {
                setPartner1Image(optStringOrNull(json, "img_partner1"));
                setPartner1Url(optString(json, "url_partner1"));
            } else {
                setImageSlotIfGif(partner1Image, ImageSlot.Parter1Img);
            }
            if (!hasExtra("sponsor2")) {
                setPartner2Image(optStringOrNull(json, "img_partner2"));
                setPartner2Url(optString(json, "url_partner2"));
            } else {
                setImageSlotIfGif(partner2Image, ImageSlot.Parter2Img);
            }
            if (!hasExtra("sponsor3")) {
                setPartner3Image(optStringOrNull(json, "img_partner3"));
                setPartner3Url(optString(json, "url_partner3"));
            } else {
                setImageSlotIfGif(partner3Image, ImageSlot.Parter3Img);
            }
            if (!hasExtra("sponsor4")) {
                setPartner4Image(optStringOrNull(json, "img_partner4"));
                setPartner4Url(optString(json, "url_partner4"));
            } else {
                setImageSlotIfGif(partner4Image, ImageSlot.Parter4Img);
            }
            if (!hasExtra("mainLogo")) {
                setMainLogo(optStringOrNull(json, "img_Main_Logo"));
            }
            // Colours pass through PlayerUtils.swapRgbBgr before storing, and they override a
            // primaryColor given in the extras.
            if (json.has("clrButtonNormal")) {
                setButtonNormalColor(
                        com.braderel.playerlib.PlayerUtils.swapRgbBgr(json.getInt("clrButtonNormal")));
            }
            if (json.has("clrButtonSelected")) {
                setButtonSelectedColor(
                        com.braderel.playerlib.PlayerUtils.swapRgbBgr(json.getInt("clrButtonSelected")));
            }
            if (json.has("ShareHashtag")) {
                setShareHashtag(json.getString("ShareHashtag"));
            }
            if (json.has("CanShare")) {
                setCanShare(json.getBoolean("CanShare"));
            }

        } catch (Exception e) {}
    }

    public boolean isShareEnabled() {
        return canShare;
    }

    /**
     * Makes the given slot the visible one when the image is a GIF.
     */
    public void setImageSlotIfGif(String url, ImageSlot slot) {
        // Case-insensitive check on the ending only, with no dot needed: "x.GIF" and "mygif"
        // match, and null and "" do not.
        if (url != null && url.toLowerCase().endsWith("gif")) {
            imageSlot = slot;
        }
    }

    /**
     * Formats milliseconds as minutes and seconds.
     */
    protected String formatTime(int playbackTime) {
        // The input is in milliseconds, and every result starts with "-": 125500 gives minutes 2,
        // seconds 5.5, wholeSeconds 5, so "-02:05".
        int minutes =  (playbackTime / 1000 / 60);
        float seconds =  (playbackTime - minutes * 60 * 1000)  / 1000f;
        int wholeSeconds = (int)seconds;
        if (wholeSeconds >= 60) {
            wholeSeconds -= 60;
        }

        String result = "";
        result += (minutes < 10 ? ("-0" + minutes) : ("-" + minutes));
        result += (wholeSeconds < 10 ? (":0" + wholeSeconds) : (":" + wholeSeconds));
        return result;
    }

    com.braderel.coreplayer.PlaybackController getCorePlayer() {
        return this.corePlayer;
    }

    public String buildStatusText() {
        int speed = corePlayer.getSpeed();
        int liveDelay = corePlayer.getLiveDesync();

        String result;
        // Live playback shows only the rendering string here; otherwise the live desync is
        // formatted, followed by speed notes.
        if (corePlayer.isLive()) {
            result = context.getString(R.string.rendering);
        } else {
            result = formatTime(liveDelay);
            // A speed of 100 adds no line, 0 adds the obsolete line, and any other value adds the
            // delay line.
            if (speed != 100 && speed != 0) {
                result += "\n" + context.getString(R.string.delay);
            }
            if (speed == 0) {
                result += "\n" + context.getString(R.string.obsolete);
            }
        }
        // %.2g gives two significant digits and %n adds a line separator: zoom 1.5 adds "Zoom
        // x1.5" and a newline.
        if (corePlayer.getZoom() != 1) {
            result += "\nZoom x" + String.format("%.2g%n", corePlayer.getZoom());
        }
        if (corePlayer.isRecording()) {
            result += "\n" + context.getString(R.string.ma);
        }

        return result;
    }

    /**
     * Matches buildStatusText, which uses the rendering string when live.
     */
    public int getTextColor() {
        return corePlayer.isLive()
                ? ContextCompat.getColor(context, R.color.rendering_text) : Color.WHITE;
    }

    /**
     * Partner and logo images pass fallback 0; the main logo passes mn_nav_logo instead. All pass
     * maxImageSize.
     */
    public Drawable getLogoDrawable() {
        return PlayerUtils.getDrawableWithFallback(context, 0,
                this.logoImage, maxImageSize);
    }

    public Bundle getExtras() {
        return extras;
    }

    public ImageSlot getImageSlot() {
        return imageSlot;
    }

    public Drawable getMainLogoDrawable() {
        return PlayerUtils.getDrawableWithFallback(
            context, R.drawable.mn_nav_logo,
            this.mainLogo, maxImageSize);
    }

    public Drawable getPartner1Drawable() {
        return PlayerUtils.getDrawableWithFallback(context, 0,
                this.partner1Image, maxImageSize);
    }

    public String getPartner1Url() {
        return this.partner1Url;
    }

    public Drawable getPartner2Drawable() {
        return PlayerUtils.getDrawableWithFallback(context, 0,
                this.partner2Image, maxImageSize);
    }

    public String getPartner2Url() {
        return this.partner2Url;
    }

    public Drawable getPartner3Drawable() {
        return PlayerUtils.getDrawableWithFallback(context, 0,
                this.partner3Image, maxImageSize);
    }

    public String getPartner3Url() {
        return this.partner3Url;
    }

    public Drawable getPartner4Drawable() {
        return PlayerUtils.getDrawableWithFallback(context, 0,
            this.partner4Image, maxImageSize);
    }

    public String getPartner4Url() {
        return this.partner4Url;
    }

    /**
     * Picks the stored image for the visible slot; None gives an empty string.
     */
    public String getImageUrlForSlot() {
        switch (imageSlot) {
            case Parter1Img:
                return this.partner1Image;
            case Parter2Img:
                return this.partner2Image;
            case Parter3Img:
                return this.partner3Image;
            case Parter4Img:
                return this.partner4Image;
            default:
                return "";
        }
    }

    /**
     * Link counterpart of getImageUrlForSlot, also empty for None.
     */
    public String getLinkUrlForSlot() {
        switch (imageSlot) {
            case Parter1Img:
                return this.partner1Url;
            case Parter2Img:
                return this.partner2Url;
            case Parter3Img:
                return this.partner3Url;
            case Parter4Img:
                return this.partner4Url;
            default:
                return "";
        }
    }

    public int getButtonNormalColor() {
        return buttonNormalColor;
    }

    public int getButtonSelectedColor() {
        return buttonSelectedColor;
    }

    public String getShareHashtag() {
        return shareHashtag;
    }

    /**
     * Size limit handed to each drawable getter.
     */
    private static final Integer maxImageSize = 1920;
    /**
     * Last accepted update timestamp, package-visible and starting at 0.
     */
    long lastTimestamp = 0;

}
