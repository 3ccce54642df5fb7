/*
 * Checks the shared PlayerState machine, whose current state object handles each call and may
 * replace the machine's state field with another state. The first test follows one call sequence
 * through the listener. The second drives each state class reflectively from a text table and
 * checks the isConnected and isPlaying flags of every state.
 */
package com.braderel.playerlib;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The shared player state machine. */
public class PlayerStateTest {

    @Test
    public void readyIsReportedWhileStillBuffering() {
        PlayerState machine = PlayerState.getInstance();
        List<String> seen = new ArrayList<>();
        // The listener records the state's class name each time it runs.
        machine.listener = () -> seen.add(machine.state.getClass().getSimpleName());
        machine.state = new PlayerState.InitState();
        // Init's connect moves to Buffering and fires the listener. Pause then moves to Streaming
        // without firing it.
        machine.state.connect();
        machine.state.pause();
        assertEquals(List.of("BufferingState"), seen);
        assertEquals(PlayerState.StreamingState.class, machine.state.getClass());
        machine.state.resume();
        assertTrue(machine.state.isConnected() && machine.state.isPlaying());
        // Connect fires a second time, and stop brings the machine back to Streaming.
        machine.state.connect();
        machine.state.stop();
        assertEquals(2, seen.size());
        assertEquals(PlayerState.StreamingState.class, machine.state.getClass());
    }

    @Test
    public void transitions() throws Exception {
        // Each row reads "from method to", without the State suffix, and several rows check that a
        // call keeps the same state.
        String[] table = {
            "Init connect Buffering", "Init disconnect Paused", "Init reset Playing", "Init finish Playing",
            "Init release Playing", "Init fail Error", "Init pause Init", "Init resume Init",
            "Connected stop Streaming", "Connected connect Buffering", "Connected disconnect Paused",
            "Connected fail Error", "Connected resume Connected",
            "Streaming connect Buffering", "Streaming disconnect Paused", "Streaming stop Streaming",
            "Streaming fail Error",
            "Playing connect Buffering", "Playing disconnect Paused", "Playing fail Error", "Playing resume Playing",
            "Buffering disconnect Recording", "Buffering finish Playing", "Buffering fail Error",
            "Buffering connect Buffering",
            "Recording finish Paused", "Recording release Buffering", "Recording fail Error",
            "Recording connect Recording",
            "Paused connect Recording", "Paused release Playing", "Paused fail Error", "Paused resume Paused",
            "Error reset Playing", "Error fail Error", "Error connect Error", "Error release Error"};
        PlayerState machine = PlayerState.getInstance();
        for (String row : table) {
            String[] step = row.split(" ");
            // A fresh instance of the from-state is set as current, the method is invoked by name
            // through the State type, and the resulting state class is compared.
            machine.state = (PlayerState.State) type(step[0]).getConstructor().newInstance();
            PlayerState.State.class.getMethod(step[1]).invoke(machine.state);
            assertEquals(row, type(step[2]), machine.state.getClass());
        }
        // isConnected is true only for Connected and Streaming. isPlaying is true for those two
        // plus Playing and Buffering.
        String[] connected = {"Connected", "Streaming"};
        String[] playing = {"Connected", "Streaming", "Playing", "Buffering"};
        for (String name : new String[] {"Init", "Connected", "Streaming", "Playing", "Buffering", "Recording", "Paused", "Error"}) {
            PlayerState.State state = (PlayerState.State) type(name).getConstructor().newInstance();
            assertEquals(name, List.of(connected).contains(name), state.isConnected());
            assertEquals(name, List.of(playing).contains(name), state.isPlaying());
        }
    }

    private static Class<?> type(String name) throws ClassNotFoundException {
        // State classes are nested in PlayerState as "<name>State".
        return Class.forName(PlayerState.class.getName() + "$" + name + "State");
    }
}
