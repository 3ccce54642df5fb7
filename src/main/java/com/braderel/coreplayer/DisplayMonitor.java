/*
 * Keeps a display-monitoring state machine in the static field state, where each state object
 * takes onOpened and onClosed calls and replaces itself with a new state. InitialState moves to
 * DisconnectedState on onOpened and to ConnectedState on onClosed. Only ConnectedState starts a
 * Timer that counts displays every three seconds and reports to the MonitorListener. It stops that
 * Timer before moving back to DisconnectedState. Constructors fire listener events, so entering
 * DisconnectedState always reports onReady and entering ConnectedState always reports onStart.
 */
package com.braderel.coreplayer;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import java.util.Timer;
import java.util.TimerTask;

class DisplayMonitor {

  /**
   * Shared by the whole class rather than held per listener; each transition overwrites it with a
   * freshly built state, and the old object is simply dropped.
   */
  static PlaybackCallback state;

  interface MonitorListener {
    void onStart();

    void onReady();

    void onStop();

    void onExternalDisplay();
  }

  /**
   * Gives the states a Timer-driven poll loop plus a display count; the base onPoll does nothing,
   * so subclasses that never override it poll to no effect.
   */
  private static class DisplayPoller {
    Timer timer;
    Context context;
    MonitorListener listener;

    /**
     * Get a list of displays.
     *
     * @param context Application context.
     * @return Array of displays.
     */
    private Display[] getDisplays(Context context) {
      // On API 17 and up all attached displays are listed; below that only the default display is
      // returned, so hasMultipleDisplays is always false there.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        DisplayManager dm =
            (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        return dm.getDisplays();
      }
      WindowManager wm =
          (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      return new Display[] {wm.getDefaultDisplay()};
    }

    /**
     * Test for an external display.
     *
     * @param context the application context.
     * @return true if an external display is present.
     */
    public boolean hasMultipleDisplays(Context context) {
      return getDisplays(context).length > 1;
    }

    public void onPoll() {
      // Override this.
    }

    public void startPolling() {
      // Start polling for display every 3 seconds.
      timer = new Timer();
      // Delay 0 means the first onPoll runs at once, then every 3000 ms, on the Timer's own
      // background thread, so listener calls made from onPoll arrive off the main thread.
      timer.scheduleAtFixedRate(
          new TimerTask() {
            @Override
            public void run() {
              onPoll();
            }
          },
          0,
          3000
      );
    }

    public void stopPolling() {
      // Needs a prior startPolling, since timer is null otherwise; cancel lets a running poll
      // finish but stops future ones.
      timer.cancel();
      timer = null;
    }
  }

  /**
   * Initial state, before any transition.
   */
  static class InitialState extends DisplayPoller implements PlaybackCallback {

    /**
     * Constructor.
     *
     * @param listener Monitor listener.
     */
    InitialState(Context context, MonitorListener listener) {
      this.listener = listener;
      this.context = context;
    }

    @Override
    public void onOpened() {
      // The listener sees onStop here and then onReady from the DisconnectedState constructor.
      listener.onStop();
      state = new DisconnectedState(context, listener);
    }

    @Override
    public void onClosed() {
      state = new ConnectedState(context, listener);
    }
  }

  static class DisconnectedState extends DisplayPoller implements PlaybackCallback {

    /**
     * Constructor.
     *
     * @param listener the monitor listener.
     */
    DisconnectedState(Context context, MonitorListener listener) {
      this.listener = listener;
      this.context = context;
      listener.onReady();
    }

    @Override
    public void onOpened() {
    }

    @Override
    public void onClosed() {
      state = new ConnectedState(context, listener);
    }
  }

  static class ConnectedState extends DisplayPoller implements PlaybackCallback {

    /**
     * context and listener are set before startPolling because the first poll runs immediately and
     * reads both.
     */
    ConnectedState(Context context, MonitorListener listener) {
      this.context = context;
      this.listener = listener;
      listener.onStart();
      startPolling();
    }

    @Override
    public void onOpened() {
      // The timer is cancelled before the state is replaced, so this instance stops reporting once
      // the new state is in place.
      stopPolling();
      listener.onStop();
      state = new DisconnectedState(context, listener);
    }

    @Override
    public void onClosed() {
    }

    /**
     * Check on the display state.
     */
    @Override
    public void onPoll() {
      checkDisplays();
    }

    /**
     * Reports on every poll, not only on change: the listener gets onExternalDisplay or onStop
     * every three seconds while connected.
     */
    public void checkDisplays() {
      if (hasMultipleDisplays(context)) {
        listener.onExternalDisplay();
      } else {
        listener.onStop();
      }
    }
  }
}
