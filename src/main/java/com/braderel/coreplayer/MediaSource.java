/*
 * Read-only view of one media item: its index, type, size and title, and whether it is selected,
 * playable or deleted.
 */
package com.braderel.coreplayer;

public interface MediaSource {
    enum MediaType { Video, File }

    int getIndex();
    boolean isSelected();
    MediaType getType();
    boolean isPlayable();
    int getSize();
    boolean isDeleted();
    String getTitle();
}
