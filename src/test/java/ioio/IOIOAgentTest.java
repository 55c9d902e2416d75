/*
 * Starts the IOIO agent service through login start-up, then runs its looper against StandInBoard
 * on a thread, as the IOIO library's connection thread would. Pin levels, PWM widths and sent
 * bytes are read back from the board. UART lines from the board arrive as broadcasts whose
 * JSONParams extra is collected into lines. The receiver is registered before any board connects.
 * Each test ends with a disconnect, which ends the loop and runs disconnected().
 */
package ioio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import general.CoreAppInfo;
import general.Registry;

import ioio.board.StandInBoard;
import ioio.lib.api.IOIO;
import ioio.lib.util.IOIOLooper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import support.Host;
import tracking.solutions.tsofleetbase.Login;

/** Job 33: the IOIO agent's looper on a stand-in board: pins, UART lines out and in. */
@RunWith(RobolectricTestRunner.class)
public class IOIOAgentTest {

    IOIOAgent agent;
    IOIOLooper looper;
    final List<String> lines = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        Registry r = Registry.GetInstance();
        ((CoreAppInfo) r.coreAppInfo).USE_IOIO = true;
        Robolectric.buildActivity(Login.class).setup(); // start-up: InitializeApp starts the IOIO service
        Intent started = null;
        // Drains every started service intent, keeping the last one aimed at IOIOAgent.
        for (Intent i; (i = shadowOf(r).getNextStartedService()) != null; )
            if (IOIOAgent.class.getName().equals(i.getComponent().getClassName())) started = i;
        agent = Robolectric.buildService(IOIOAgent.class, started).create().get();
        r.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                try {
                    // A payload that fails to parse is recorded as the exception text, so it shows
                    // up in a failed comparison instead of being lost.
                    JSONObject p = new JSONObject(i.getStringExtra("JSONParams"));
                    lines.add(p.getString("Type") + "/" + p.getString("SerialID") + ": " + p.getString("Value"));
                } catch (Exception e) {
                    lines.add(e.toString());
                }
            }
        }, new IntentFilter(IOIOAgent.BROADCAST_ACTION));
        looper = agent.createIOIOLooper("stand-in", null);
    }

    /** What the IOIO library's connection thread does with a board: connect, set up, loop while connected. */
    Thread connect(StandInBoard board) {
        // waitForConnect blocks until the board connects, and setup then runs once before looping
        // while CONNECTED. disconnected() sits in finally, so it runs even after an exception, and
        // the agent clears IsConnected there.
        Thread t = new Thread(() -> {
            try {
                board.waitForConnect();
                looper.setup(board);
                while (board.getState() == IOIO.State.CONNECTED) looper.loop();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                looper.disconnected();
            }
        });
        t.start();
        return t;
    }

    /**
     * True only for a pin opened as an output and driven high. Unopened, input and PWM pins give
     * false.
     */
    static boolean high(StandInBoard board, int pin) {
        Object p = board.pin(pin);
        return p instanceof StandInBoard.OutputPin && ((StandInBoard.OutputPin) p).level;
    }

    @Test
    public void drivesPinsAndCarriesUartLines() throws Exception {
        beIOIOPin in = new beIOIOPin();
        in.PinNumber = 10;
        in.IsInput = true;
        beIOIOPin pwm = new beIOIOPin();
        pwm.PinNumber = 12;
        pwm.IsOutput = true;
        // An output of ANALOG type is opened as PWM, and its AppValue of 1500 becomes a 1500 µs
        // pulse width.
        pwm.InputType = beIOIOPin.enumInputType.ANALOG;
        pwm.AppValue = "1500";
        agent.IOIOPins.add(in);
        agent.IOIOPins.add(pwm);
        StandInBoard board = new StandInBoard();
        Thread connection = connect(board);

        // Once setup has run, pin 33 is high and input pin 10's level is reported as "1".
        assertTrue(Host.waitFor(() -> high(board, 33) && "1".equals(in.InputValue)));
        assertFalse(high(board, 36));
        assertTrue(board.pin(36) instanceof StandInBoard.OutputPin);
        assertEquals(1500f, ((StandInBoard.PwmPin) board.pin(12)).pulseWidthUs, 0f);
        // Pulling pin 10 low shows up as "0" on a later loop pass.
        board.setInput(10, false);
        assertTrue(Host.waitFor(() -> "0".equals(in.InputValue)));

        assertTrue(agent.SendCommand("RELAY 1 ON"));
        // The command goes out on the UART with a newline added.
        assertTrue(Host.waitFor(() -> board.sent().equals("RELAY 1 ON\n")));

        board.receive("$TEMP,4.5\n");
        assertTrue(Host.waitFor(() -> lines.size() == 1));
        // The broadcast carries Type UART and SerialID 1, and the trailing newline is stripped
        // from the value.
        assertEquals("UART/1: $TEMP,4.5", lines.get(0));

        board.disconnect();
        connection.join(5000);
        assertFalse(agent.IsConnected);
    }

    @Test
    public void lineSplitAcrossReadsAndReconnect() throws Exception {
        StandInBoard board = new StandInBoard();
        Thread connection = connect(board);
        assertTrue(Host.waitFor(() -> high(board, 33)));
        board.receive("$TEMP,");
        // The pause lets the reader take the partial text alone, so this checks that a line split
        // over two reads is joined before it is sent.
        Thread.sleep(200); // the reader takes the first part alone
        board.receive("3.9\n");
        assertTrue(Host.waitFor(() -> lines.size() == 1));
        assertEquals("UART/1: $TEMP,3.9", lines.get(0));

        // the board drops and comes back: pins and UART are opened again
        board.disconnect();
        connection.join(5000);
        // The old reader thread must end before a new board connects, so it cannot take the new
        // board's data.
        agent.readThread.join(5000);
        StandInBoard again = new StandInBoard();
        connect(again);
        assertTrue(Host.waitFor(() -> high(again, 33)));
        again.receive("$DOOR,0\n");
        assertTrue(Host.waitFor(() -> lines.size() == 2));
        assertEquals("UART/1: $DOOR,0", lines.get(1));
        again.disconnect();
    }
}
