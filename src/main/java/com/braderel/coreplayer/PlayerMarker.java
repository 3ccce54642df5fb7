/*
 * Builds a marker from the Pos, Type and Deleted fields of a JSON object.
 */
package com.braderel.coreplayer;

import org.json.JSONObject;

public class PlayerMarker
{
    public PlayerMarker(JSONObject json) {
        // Pos is read as text and parsed, so a numeric 1500 becomes 1500L, while a missing or
        // non-numeric Pos throws NumberFormatException; Type and Deleted fall back to 0 and false.
        this.position = Long.parseLong(json.optString("Pos"));
        this.type = json.optInt("Type");
        this.deleted = json.optBoolean("Deleted");
    }

    public long getPosition() {
        return this.position;
    }

    public int getType() {
        return this.type;
    }

    public boolean isDeleted() {
        return this.deleted;
    }

    private long position;
    private boolean deleted;
    private int type;
}
