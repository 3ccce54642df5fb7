/*
 * Names the marker icon types and maps each to its drawable resource id. Declaration order is the
 * index space: fromIndex turns an integer type into a constant by position, and getIconResId gives
 * that constant's drawable.
 */
package com.braderel.playerlib;

/**
 * Reordering or inserting constants shifts every later index and changes which icon an existing
 * integer type selects; appending at the end keeps existing indexes.
 */
enum MarkerIcon {
    NONE,
    FOOTBALL,
    RUGBY_BALL,
    BASKETBALL,
    VOLLEYBALL,
    US_FOOT_BALL,
    TENNIS_BALL,
    HOCKEY,
    CARD_YELLOW,
    CARD_RED,
    WHISTLE,
    RUGBY_POSTS,
    US_FOOT_POSTS,
    CROSS,
    TROPHY,
    MEDAL,
    THUMB_UP,
    VOGO,
    FIRE,
    FLAG_RED_YELLOW,
    FLAG,
    STAR,
    EXCLAMATION_MARK,
    GOLF_FLAG,
    GOLF_BALL,
    GOLF_CLUB,
    GOLF_CADDY;

    /**
     * There are 27 constants, so 0 gives NONE, 26 gives GOLF_CADDY, and 27 or more gives NONE.
     */
    static MarkerIcon fromIndex(int type) {
        MarkerIcon[] icons = values();
        if (type < icons.length) {
            return icons[type];
        }
        return NONE; // unknown types fall back to NONE
    }

    /**
     * NONE is the only constant without a case, so it resolves to defaultIcon. MarkerStore decodes
     * one bitmap per index from these ids.
     */
    protected int getIconResId() {
        switch (this) {
            case FOOTBALL:
                return DrawableIds.football;
            case BASKETBALL:
                return DrawableIds.basketball;
            case TENNIS_BALL:
                return DrawableIds.tennisBall;
            case CARD_YELLOW:
                return DrawableIds.cardYellow;
            case CARD_RED:
                return DrawableIds.cardRed;
            case THUMB_UP:
                return DrawableIds.thumbUp;
            case FIRE:
                return DrawableIds.fire;
            case CROSS:
                return DrawableIds.cross;
            case FLAG_RED_YELLOW:
                return DrawableIds.flagRedYellow;
            case FLAG:
                return DrawableIds.flag;
            case GOLF_FLAG:
                return DrawableIds.golfFlag;
            case GOLF_BALL:
                return DrawableIds.golfBall;
            case GOLF_CLUB:
                return DrawableIds.golfClub;
            case GOLF_CADDY:
                return DrawableIds.golfCaddy;
            case STAR:
                return DrawableIds.star;
            case RUGBY_BALL:
                return DrawableIds.rugbyBall;
            case US_FOOT_BALL:
                return DrawableIds.usFootBall;
            case MEDAL:
                return DrawableIds.medal;
            case TROPHY:
                return DrawableIds.trophy;
            case VOGO:
                return DrawableIds.brandLogo;
            case WHISTLE:
                return DrawableIds.whistle;
            case HOCKEY:
                return DrawableIds.hockey;
            case VOLLEYBALL:
                return DrawableIds.volleyball;
            case EXCLAMATION_MARK:
                return DrawableIds.exclamationMark;
            case RUGBY_POSTS:
                return DrawableIds.rugbyPosts;
            case US_FOOT_POSTS:
                return DrawableIds.usFootPosts;
            default:
                return DrawableIds.defaultIcon;
        }
    }
}
