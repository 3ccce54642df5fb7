/*
 * Maps marker names to drawable resource ids. Each field is read from the generated R.drawable
 * class when this class first loads. Callers pick an id by field and pass it on. Nothing here
 * loads, decodes or checks an image.
 */
package com.braderel.playerlib;

/**
 * Holds the marker icon ids MarkerIcon maps its constants to; each is a bitmap, decoded by
 * MarkerStore.
 */
public final class DrawableIds {
    /**
     * Some field names differ from their resource names: usFootBall reads marker_us_foot_ball and
     * brandLogo reads marker_brand. Search by the R name when tracing a resource.
     */
    public static final int football = R.drawable.marker_football;
    public static final int basketball = R.drawable.marker_basketball;
    public static final int tennisBall = R.drawable.marker_tennis_ball;
    public static final int cardYellow = R.drawable.marker_card_yellow;
    public static final int cardRed = R.drawable.marker_card_red;
    public static final int thumbUp = R.drawable.marker_thumb_up;
    public static final int fire = R.drawable.marker_fire;
    public static final int cross = R.drawable.marker_cross;
    public static final int flagRedYellow = R.drawable.marker_flag_red_yellow;
    public static final int flag = R.drawable.marker_flag;
    public static final int golfFlag = R.drawable.marker_golf_flag;
    public static final int golfBall = R.drawable.marker_golf_ball;
    public static final int golfClub = R.drawable.marker_golf_club;
    public static final int golfCaddy = R.drawable.marker_golf_caddy;
    public static final int star = R.drawable.marker_star;
    public static final int rugbyBall = R.drawable.marker_rugby_ball;
    public static final int usFootBall = R.drawable.marker_us_foot_ball;
    public static final int medal = R.drawable.marker_medal;
    public static final int trophy = R.drawable.marker_trophy;
    public static final int brandLogo = R.drawable.marker_brand;
    public static final int whistle = R.drawable.marker_whistle;
    public static final int hockey = R.drawable.marker_hockey;
    public static final int volleyball = R.drawable.marker_volleyball;
    public static final int exclamationMark = R.drawable.marker_exclamation_mark;
    public static final int rugbyPosts = R.drawable.marker_rugby_posts;
    public static final int usFootPosts = R.drawable.marker_us_foot_posts;
    /**
     * Held like every other field here; this class gives it no special handling, so choosing it as
     * a fallback is up to the caller.
     */
    public static final int defaultIcon = R.drawable.marker_default;
}
