/*
 * Tracks the player's lifecycle as one shared state object that swaps itself on events. Each State
 * method either ignores the event or stores a freshly created state in the singleton's state
 * field. Callers must therefore read getInstance().state each time, because a kept State reference
 * goes stale after any transition. The singleton starts in InitState; fail moves every state
 * except ErrorState to ErrorState, and ErrorState leaves only through reset. Leaving
 * BufferingState by stop or pause notifies the listener before switching to StreamingState.
 */
package com.braderel.playerlib;

class PlayerState {

    /**
     * The static block creates this when the class loads, so getInstance never returns null.
     */
    private static PlayerState instance;

    /**
     * The state objects themselves replace this field, so reading it after any event gives the new
     * state.
     */
    public State state;
    /**
     * This must be set before BufferingState.stop or pause runs, because onReady is called without
     * a null check.
     */
    public Callback listener;

    static {
        instance = new PlayerState();
    }

    /**
     * The field is still null here, so the initial state is always InitState.
     */
    private PlayerState() {
        if (state == null) {
            state = new InitState();
        }
    }

    public static PlayerState getInstance() {
        return instance;
    }

    /**
     * Notified on each exit from BufferingState through stop or pause.
     */
    interface Callback {
        void onReady();
    }

    /**
     * isConnected is true only in ConnectedState and StreamingState. isPlaying is true in those
     * two and in PlayingState and BufferingState. The void methods are events that may replace the
     * current state.
     */
    interface State {
        void stop();

        void connect();

        boolean isConnected();

        void disconnect();

        void pause();

        void reset();

        void fail();

        void resume();

        void finish();

        void release();

        boolean isPlaying();
    }

    /**
     * stop and pause go to StreamingState, connect to BufferingState and disconnect to
     * PausedState. reset, resume, finish and release do nothing here.
     */
    static class ConnectedState implements State {
        public ConnectedState() {

        }

        @Override
        public void stop() {
            getInstance().state = new StreamingState();
        }

        @Override
        public void connect() {
            getInstance().state = new BufferingState();
        }

        @Override
        public boolean isConnected() {
            return true;
        }

        @Override
        public void disconnect() {
            getInstance().state = new PausedState();
        }

        @Override
        public void pause() {
            getInstance().state = new StreamingState();
        }

        @Override
        public void reset() {
        }

        @Override
        public void fail() {
            getInstance().state = new ErrorState();
        }

        @Override
        public void resume() {

        }

        @Override
        public void finish() {

        }

        @Override
        public void release() {

        }

        @Override
        public boolean isPlaying() {
            return true;
        }
    }

    /**
     * resume goes to ConnectedState, connect to BufferingState and disconnect to PausedState. stop
     * and pause are ignored, so a ConnectedState paused into this state returns only through
     * resume.
     */
    static class StreamingState implements State {
        public StreamingState() {

        }

        @Override
        public void stop() {

        }

        @Override
        public void connect() {
            getInstance().state = new BufferingState();
        }

        @Override
        public boolean isConnected() {
            return true;
        }

        @Override
        public void disconnect() {
            getInstance().state = new PausedState();
        }

        @Override
        public void pause() {

        }

        @Override
        public void reset() {

        }

        @Override
        public void fail() {
            getInstance().state = new ErrorState();
        }

        @Override
        public void resume() {
            getInstance().state = new ConnectedState();
        }

        @Override
        public void finish() {

        }

        @Override
        public void release() {

        }

        @Override
        public boolean isPlaying() {
            return true;
        }
    }

    /**
     * Reports playing but not connected. Only connect, disconnect and fail change it.
     */
    static class PlayingState implements State {

        public PlayingState() {
        }

        @Override
        public void stop() {

        }

        @Override
        public void connect() {
            getInstance().state = new BufferingState();
        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public void disconnect() {
            getInstance().state = new PausedState();
        }

        @Override
        public void pause() {

        }

        @Override
        public void reset() {

        }

        @Override
        public void fail() {
            getInstance().state = new ErrorState();
        }

        @Override
        public void resume() {

        }

        @Override
        public void finish() {

        }

        @Override
        public void release() {

        }

        @Override
        public boolean isPlaying() {
            return true;
        }
    }

    /**
     * finish goes to PlayingState and disconnect to RecordingState. connect is ignored while
     * buffering.
     */
    static class BufferingState implements State {

        public BufferingState() {
        }

        @Override
        public void stop() {
            // onReady runs before the swap, so code inside the callback still sees BufferingState.
            // If onReady throws, the state stays unchanged.
            getInstance().listener.onReady();
            getInstance().state = new StreamingState();
        }

        @Override
        public void connect() {
        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public void disconnect() {
            getInstance().state = new RecordingState();
        }

        @Override
        public void pause() {
            getInstance().listener.onReady();
            getInstance().state = new StreamingState();
        }

        @Override
        public void reset() {

        }

        @Override
        public void fail() {
            getInstance().state = new ErrorState();
        }

        @Override
        public void resume() {

        }

        @Override
        public void finish() {
            getInstance().state = new PlayingState();
        }

        @Override
        public void release() {

        }

        @Override
        public boolean isPlaying() {
            return true;
        }
    }

    /**
     * Only finish (to PausedState), release (back to BufferingState) and fail leave this state.
     * connect and disconnect are ignored.
     */
    static class RecordingState implements State {

        public RecordingState() {
        }

        @Override
        public void stop() {

        }

        @Override
        public void connect() {

        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public void disconnect() {

        }

        @Override
        public void pause() {

        }

        @Override
        public void reset() {

        }

        @Override
        public void fail() {
            getInstance().state = new ErrorState();
        }

        @Override
        public void resume() {

        }

        @Override
        public void finish() {
            getInstance().state = new PausedState();
        }

        @Override
        public void release() {
            getInstance().state = new BufferingState();
        }

        @Override
        public boolean isPlaying() {
            return false;
        }
    }

    /**
     * connect goes to RecordingState and release to PlayingState. Example: InitState.disconnect,
     * then connect, then finish ends back in PausedState.
     */
    static class PausedState implements State {

        public PausedState() {
        }

        @Override
        public void stop() {

        }

        @Override
        public void connect() {
            getInstance().state = new RecordingState();
        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public void disconnect() {

        }

        @Override
        public void pause() {

        }

        @Override
        public void reset() {

        }

        @Override
        public void fail() {
            getInstance().state = new ErrorState();
        }

        @Override
        public void resume() {

        }

        @Override
        public void finish() {

        }

        @Override
        public void release() {
            getInstance().state = new PlayingState();
        }

        @Override
        public boolean isPlaying() {
            return false;
        }
    }

    /**
     * Unlike the other states, reset, finish and release all go straight to PlayingState, and
     * connect goes to BufferingState. Example: connect, then pause fires onReady and lands in
     * StreamingState, and a later resume reaches ConnectedState.
     */
    static class InitState implements State {

        public InitState() {
        }

        @Override
        public void stop() {

        }

        @Override
        public void connect() {
            getInstance().state = new BufferingState();
        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public void disconnect() {
            getInstance().state = new PausedState();
        }

        @Override
        public void pause() {

        }

        @Override
        public void reset() {
            getInstance().state = new PlayingState();
        }

        @Override
        public void fail() {
            getInstance().state = new ErrorState();
        }

        @Override
        public void resume() {

        }

        @Override
        public void finish() {
            getInstance().state = new PlayingState();
        }

        @Override
        public void release() {
            getInstance().state = new PlayingState();
        }

        @Override
        public boolean isPlaying() {
            return false;
        }
    }

    /**
     * Every event but reset is ignored, so fail here does not create a new ErrorState.
     */
    static class ErrorState implements State {
        public ErrorState() {
        }

        @Override
        public void stop() {

        }

        @Override
        public void connect() {

        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public void disconnect() {

        }

        @Override
        public void pause() {

        }

        @Override
        public void reset() {
            getInstance().state = new PlayingState();
        }

        @Override
        public void fail() {

        }

        @Override
        public void resume() {

        }

        @Override
        public void finish() {
        }

        @Override
        public void release() {

        }

        @Override
        public boolean isPlaying() {
            return false;
        }
    }
}
