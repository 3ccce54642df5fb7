/*
 * Links a TimeLineView and a PlaybackController both ways: player position events move the
 * timeline, and, when receivesChanges is true, timeline drags pause playback and seek the player.
 * While the seeking flag is set, player positions are not pushed to the view, so they do not
 * overwrite a drag. release removes both subscriptions.
 */
package com.braderel.playerlib;

import android.content.Context;

import com.braderel.coreplayer.PlaybackController;

import org.json.JSONObject;

public class TimeLineSync implements TimeLineView.OnTimeLineChangeListener,  PlaybackController.PlaybackListener {
    public TimeLineSync(Context context,
                        PlaybackController corePlayer, TimeLineView timeLine, boolean receivesChanges) {
        this.listensToTimeLine = receivesChanges;
        this.corePlayer = corePlayer;
        this.corePlayer.addListener(this);
        this.timeLineView = timeLine;
        if (receivesChanges) {
            this.timeLineView.setOnTimeLineViewChangeListener(this);
        }
    }

    PlaybackController corePlayer;
    TimeLineView timeLineView;
    boolean listensToTimeLine;
    /**
     * Set by beginSeek and cleared by endSeek; syncTimeLine checks it.
     */
    private boolean seeking = false;
    private int savedSpeed = 0;
    private long savedTime = 0;

    /**
     * A second drag start while seeking keeps the values saved by the first. The getSpeed
     * value is stored and handed back to setSpeed in endSeek.
     */
    private void beginSeek() {
        if (seeking) {
            return;
        }
        seeking = true;
        savedTime = corePlayer.getCurrentPosition();
        savedSpeed = corePlayer.getSpeed();
        corePlayer.setSpeed(0);
    }

    /**
     * Restores the speed saved at drag start; an end without a start is ignored.
     */
    private void endSeek() {
        if (!seeking) {
            return;
        }
        seeking = false;
        corePlayer.setSpeed(savedSpeed);
    }

    /**
     * Player position when the current or last seek began.
     */
    public long getSavedTime() {
        return savedTime;
    }

    public boolean isSeeking() {
        return seeking;
    }


    void onPositionChanged() {
        syncTimeLine();
    }

    @Override
    public void onPlayerEvent(PlaybackController player, PlaybackController.PlayerEvent event, JSONObject json) {
        // Only PositionChanged is handled; other events are ignored.
        switch (event) {
            case PositionChanged:
                onPositionChanged();
                break;
            default:
                // do nothing
        }
    }

    @Override
    public void onDragStarted(TimeLineView v) {
        beginSeek();
    }

    @Override
    public void onDragEnded(TimeLineView v) {
        endSeek();
    }

    @Override
    public void onPositionChanged(TimeLineView v, long pos) {
        // Each position from a drag seeks the player, with the position taken as epoch
        // milliseconds.
        corePlayer.seekWithOffset(pos, true, false,
                PlaybackController.TimeBase.Epoch_ms);
    }

    /**
     * unsubscribe events
     */
    public void release() {
        // Clears the view listener only if the constructor set it.
        if (listensToTimeLine) {
            timeLineView.setOnTimeLineViewChangeListener(null);
        }
        corePlayer.removeListener(this);
    }

    public void syncTimeLine() {
        if (seeking) {
            return;
        }
        long pos = corePlayer.getCurrentPosition();
        timeLineView.setCurrentPosition(pos);
    }
}
