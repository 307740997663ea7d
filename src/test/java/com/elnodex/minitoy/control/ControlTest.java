/*
 * Tests the printer controls through AxisControl, LoadFilament and PlatformCalibration against the
 * connected printer. Its axis positions, nozzle target, saved Z and current print are read
 * straight from its fields. The tests cover jogging and homing, the filament heat, load, pause,
 * resume and stop cycle, the heat watchdog, levelling refused during a print or while hot, and
 * levelling moves and saves.
 */
package com.elnodex.minitoy.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.elnodex.minitoy.PrinterTestCase;
import com.elnodex.minitoy.print.PrintAction;

import org.junit.Test;

import java.io.PrintWriter;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ControlTest extends PrinterTestCase {

    @Test
    public void jogMovesThePrinterAndResetHomesIt() {
        List<Integer> errors = new CopyOnWriteArrayList<>();
        AxisControl axis = new AxisControl(activity);
        axis.moveXAxisPositive(10, errors::add);
        // Without a connection, the error arrives during the call, so it is checked with no wait;
        // the final check shows it stays the only error.
        assertEquals(Arrays.asList(AxisControl.STATE_DISCONNECT_ERROR), errors);

        connect();
        axis.moveXAxisPositive(10, errors::add);
        await("x", () -> printer.x == 10);
        idleFor(600);
        axis.moveYAxisNegative(5, errors::add);
        await("y", () -> printer.y == -5);
        idleFor(600);
        axis.moveZAxisPositive(3, errors::add);
        await("z", () -> printer.z == 3);
        axis.resetAxis(errors::add);
        await("home", () -> printer.x == 0 && printer.y == 0 && printer.z == 0);
        assertEquals(1, errors.size());
    }

    /**
     * Each entry is {state, current, target} as floats. JUnit builds a new instance for each test,
     * so the list starts empty in each one.
     */
    private final List<float[]> loading = new CopyOnWriteArrayList<>();

    /**
     * Counts entries with this state; for example, loadingHeard(STATE_LOADING, 3) is true once
     * three loading reports have come in.
     */
    private boolean loadingHeard(int state, int times) {
        int n = 0;
        for (float[] h : loading) if (h[0] == state) n++;
        return n >= times;
    }

    @Test
    public void filamentHeatsLoadsSuspendsContinuesAndStops() throws Exception {
        connect();
        LoadFilament filament = new LoadFilament(activity);
        filament.startLoadFilament((state, current, target) -> loading.add(new float[] {state, current, target}));
        await("loading", () -> loadingHeard(LoadFilament.STATE_LOADING, 1));
        // The first report is the heat stage, aiming at 210, with the current value above 25 and
        // not past the target.
        float[] heat = loading.get(0);
        assertEquals(LoadFilament.STATE_HEARTING, (int) heat[0]);
        assertEquals(210f, heat[2], 0);
        assertTrue(heat[1] > 25 && heat[1] <= 210);

        await("suspended", () -> loadingHeard(LoadFilament.STATE_SUSPENDING, 1));
        // Counting the loads before continuing lets the wait below ask for a loading report that
        // comes after them.
        int loads = (int) loading.stream().filter(h -> h[0] == LoadFilament.STATE_LOADING).count();
        List<Integer> continued = new CopyOnWriteArrayList<>();
        filament.continueLoadFilament(continued::add);
        await("loading again", () -> loadingHeard(LoadFilament.STATE_LOADING, loads + 1));
        // Continuing reports through the start listener; continue's own listener stays silent when
        // it succeeds.
        assertTrue(continued.isEmpty());

        assertEquals(LoadFilament.STATE_STOP_SUCCESS, answer(got -> filament.stopLoadFilament(got::add)));
        // Stopping puts the Client's load state back to none and sets the printer's target to 0.
        assertEquals(LoadFilament.STATE_LOAD_FILAMENT_NONE, client.mLoadFilamentState);
        assertEquals(0f, printer.target, 0);

        onCard("cube.gco", 100);
        new PrintAction(activity).startPrinting("cube.gcode", (s, p, t) -> { });
        loading.clear();
        filament.startLoadFilament((state, current, target) -> loading.add(new float[] {state, current, target}));
        // Read with no wait: once a print has been asked for, the refusal comes during the call,
        // before the printer has begun the print awaited below.
        assertEquals(LoadFilament.STATE_PRINTING_ERROR, (int) loading.get(0)[0]);
        await("print started", () -> printer.print != null);
    }

    @Test
    public void filamentHeatWatchdogFollowsTheHeatAndStopsWithIt() {
        connect();
        LoadFilament first = new LoadFilament(activity);
        LoadFilament second = new LoadFilament(activity); // a screen opened while the heat runs
        List<float[]> other = new CopyOnWriteArrayList<>();
        first.startLoadFilament((state, current, target) -> other.add(new float[] {state}));
        await("heating", () -> !other.isEmpty());
        second.startLoadFilament((state, current, target) -> loading.add(new float[] {state}));
        await("heating here", () -> loadingHeard(LoadFilament.STATE_HEARTING, 1));
        // Stopping through the second screen ends the heat the first one started.
        assertEquals(LoadFilament.STATE_STOP_SUCCESS, answer(got -> second.stopLoadFilament(got::add)));
        // 21 s covers two watchdog checks; neither may report a time-out, and the first screen
        // hears only heat reports.
        idleFor(21000); // the watchdog checks every 10 s
        assertFalse(loadingHeard(LoadFilament.STATE_TIME_OUT_ERROR, 1));
        for (float[] h : other) assertEquals(LoadFilament.STATE_HEARTING, (int) h[0]);
    }

    @Test
    public void levellingRefusedForAPrintLeavesTheControlsFree() throws Exception {
        onCard("cube.gco", 100);
        connect();
        try (Socket screen = new Socket("127.0.0.1", printer.port())) {
            // The print is started over a second raw connection rather than through the SDK.
            new PrintWriter(screen.getOutputStream(), true).println("M62 /receive/cube.gco");
            await("print", () -> printer.print != null);
            PlatformCalibration calibration = new PlatformCalibration(activity);
            // The first start is refused. The second must not report the platform moving, so the
            // refusal left no levelling under way.
            assertEquals(PlatformCalibration.STATE_PRINTING_ERROR,
                    answer(got -> calibration.startCalibration((state, temperature) -> got.add(state))));
            assertNotEquals(PlatformCalibration.STATE_PLATFORM_MOVING,
                    answer(got -> calibration.startCalibration((state, temperature) -> got.add(state))));
        }
    }

    @Test
    public void bedLevellingFollowsTheZMovesAndSaves() {
        connect();
        PlatformCalibration calibration = new PlatformCalibration(activity);
        List<float[]> start = new CopyOnWriteArrayList<>();
        calibration.startCalibration((state, temperature) -> start.add(new float[] {state, temperature}));
        // Waits until the last report is READY; the printer's Z is 7.5 at that point.
        await("ready", () -> !start.isEmpty() && start.get(start.size() - 1)[0] == PlatformCalibration.STATE_READY);
        assertEquals(7.5f, printer.z, 0.001);
        idleFor(500); // the live value that follows READY has no listener yet

        List<float[]> moved = new CopyOnWriteArrayList<>();
        calibration.upCalibration((state, temperature, current, saved) -> moved.add(new float[] {state, current, saved}));
        await("up", () -> moved.size() == 1);
        calibration.downCalibration((state, temperature, current, saved) -> moved.add(new float[] {state, current, saved}));
        await("down", () -> moved.size() == 2);
        calibration.downCalibration((state, temperature, current, saved) -> moved.add(new float[] {state, current, saved}));
        await("down again", () -> moved.size() == 3);
        // shown = 8 - reported + 0.5: Z 7.45, 7.5, 7.55; saved 7.5
        float[][] expected = {{14, 1.05f, 1f}, {14, 1f, 1f}, {14, 0.95f, 1f}};
        // Worked: the up move gives 8 - 7.45 + 0.5 = 1.05, the second down gives 8 - 7.55 + 0.5 =
        // 0.95, and the saved 7.5 gives 1 in every row. So up lowers Z by 0.05 and down raises it.
        for (int i = 0; i < 3; i++) assertArrayEquals(expected[i], moved.get(i), 0.001f);

        List<Integer> finished = new CopyOnWriteArrayList<>();
        calibration.saveCalibration(finished::add);
        await("saved", () -> finished.contains(PlatformCalibration.STATE_FINISH_SUCCESS));
        // Saving stores the last reported Z, 7.55, on the printer.
        assertEquals(7.55f, printer.savedZ, 0.001);
        finished.clear();
        calibration.cancelCalibration(finished::add);
        await("cancelled", () -> finished.contains(PlatformCalibration.STATE_FINISH_SUCCESS));
        // Cancel puts Z back at the saved value.
        assertEquals(printer.savedZ, printer.z, 0);

        LoadFilament filament = new LoadFilament(activity);
        filament.startLoadFilament((state, current, target) -> loading.add(new float[] {state, current, target}));
        await("hot", () -> loadingHeard(LoadFilament.STATE_LOADING, 1));
        // The nozzle was heated and then stopped, so it is still hot when levelling starts.
        assertEquals(LoadFilament.STATE_STOP_SUCCESS, answer(got -> filament.stopLoadFilament(got::add)));
        start.clear();
        calibration.startCalibration((state, temperature) -> start.add(new float[] {state, temperature}));
        await("too hot", () -> !start.isEmpty());
        assertEquals(PlatformCalibration.STATE_OVER_TEMPERATURE_ERROR, start.get(0)[0], 0);
        // Levelling is refused as too hot and reports the temperature, which is above 75.
        assertTrue(start.get(0)[1] > 75);
    }

    /**
     * Forwards to JUnit's float-array assert with a delta.
     */
    private static void assertArrayEquals(float[] expected, float[] actual, float delta) {
        org.junit.Assert.assertArrayEquals(expected, actual, delta);
    }
}
