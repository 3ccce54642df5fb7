/*
 * Keeps the current list of player markers, a list of marker positions used as timestamps, and a
 * cache of icon bitmaps. updateTimestamps adds or drops one marker's position according to a time
 * window, and the find methods pick the stored position nearest a target. Icons are decoded once
 * into a static list indexed like MarkerIcon, from which getBitmapFor picks one by marker type.
 */
package com.braderel.playerlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.List;

import com.braderel.coreplayer.PlayerMarker;

class MarkerStore {

    interface Host {
        boolean isActive();
        boolean canAddMarkers();
    }

    private Context context;
    private List<PlayerMarker> events = new ArrayList<>();
    private List<Long> timestamps = new ArrayList<>();
    /**
     * This field is static, so every instance shares the icons decoded with the context of
     * whichever instance asked first.
     */
    private static ArrayList<Bitmap> iconBitmaps;

    MarkerStore(Context ctx, Host host) {
        context = ctx;
    }

    /**
     * A linear scan seeded with the first element; the strict comparison keeps the earlier element
     * on ties. Example: [100, 300] with target 200 returns 100. Null or empty input returns 0.
     */
    public long findClosestTimestamp(List<Long> timestamps, long target) {
        long cur = 0;

        if (timestamps != null && timestamps.size() > 0) {

            cur = timestamps.get(0);
            for (long l : timestamps) {
                if (Math.abs(cur - target) > Math.abs(target - l)) {
                    cur = l;
                }
            }
        }

        return cur;
    }

    Bitmap getBitmapFor(PlayerMarker marker) {
        int type = marker.getType();
        // Types beyond the icon list fall back to index 0, which holds the NONE icon.
        if (type >= getIconBitmaps().size()) {
            type = 0;
        }

        return getIconBitmaps().get(type);
    }

    /**
     * Both bounds are inclusive. With no stored position in [start, end], the result is 0.
     */
    public long findNearestInRange(long start, long end, long target) {
        List<Long> timestamps = new ArrayList<>();

        if (this.timestamps != null) {
            for (long l : this.timestamps) {
                if (start <= l && l <= end) {
                    timestamps.add(l);
                }
            }
        }

        return findClosestTimestamp(timestamps, target);
    }

    List<PlayerMarker> getMarkers() {
        return events;
    }

    public ArrayList<Bitmap> getIconBitmaps() {
        if (iconBitmaps == null || iconBitmaps.size() == 0) {
            iconBitmaps = createIconBitmaps();
        }
        return iconBitmaps;
    }

    boolean hasTimestamps() {
        return timestamps != null && timestamps.size() > 0;
    }

    public ArrayList<Bitmap> createIconBitmaps() {
        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        // Every icon is scaled to 60 by 60 pixels without filtering.
        int w = 60;
        int h = 60;

        for (int i = 0; i < MarkerIcon.values().length; ++i) {
            Bitmap src = BitmapFactory.decodeResource(this.context.getResources(), MarkerIcon.fromIndex(i).getIconResId());
            Bitmap dst = Bitmap.createScaledBitmap(src, w, h, false);
            bitmaps.add(dst);
        }
        return bitmaps;
    }

    void setMarkers(List<PlayerMarker> events) {
        this.events = events;
    }

    /**
     * A position is kept only if it is not deleted and lies within [start, start + duration + 5000].
     * For example, start 1000 with duration 4000 keeps 1000 to 10000. A position already present is
     * not added again.
     */
    public void updateTimestamps(PlayerMarker event, long start, int duration) {
        int idx = timestamps == null ? -1 : timestamps.indexOf(event.getPosition());

        if (event.isDeleted() || event.getPosition() < start || event.getPosition() > start + duration + 5000) {
            if (idx != -1) {
                // idx is an int, so this removes by position rather than by value.
                timestamps.remove(idx);
            }
        } else if (idx == -1) {
            timestamps.add(event.getPosition());
        }
    }
}
