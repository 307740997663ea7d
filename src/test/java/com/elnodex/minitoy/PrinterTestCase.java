package com.elnodex.minitoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.elnodex.minitoy.bean.PrinterInfo;
import com.elnodex.minitoy.connect.MiniToyNetwork;
import com.elnodex.minitoy.sockets.Client;
import com.elnodex.minitoy.utils.SharfUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import stub.MiniToyPrinter;

/** Starts a printer stand-in for each test and points the SDK's settings at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class PrinterTestCase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected MiniToyPrinter printer;
    protected File card;
    protected Activity activity;
    protected Client client;

    protected String udpAddress() {
        return null;
    }

    @Before
    public void startPrinter() throws Exception {
        card = tmp.newFolder("card");
        printer = new MiniToyPrinter(0, udpAddress(), card, "MiniToy-test");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharfUtils.setIp(activity, "127.0.0.1");
        SharfUtils.setPort(activity, printer.port());
        client = Client.getInstance(activity);
    }

    @After
    public void stopPrinter() {
        idleFor(200); // a packet still being written when the socket closes makes Client reconnect
        client.close();
        printer.close();
        idleFor(300); // lets Client's threads end before the next test connects
    }

    /** Puts a G-code file of that many lines in the card's receive folder, where the SDK prints from. */
    protected void onCard(String name, int lines) throws Exception {
        new File(card, "receive").mkdirs();
        Files.write(new File(card, "receive/" + name).toPath(), Collections.nCopies(lines, "G1 X1 Y1"));
    }

    /** Starts a connect and returns the list that collects its answers, as {state, info}. */
    protected static List<Object[]> connectWith(MiniToyNetwork network) {
        final List<Object[]> got = new CopyOnWriteArrayList<>();
        network.connect((state, info) -> got.add(new Object[] {state, info}));
        return got;
    }

    /** Connects as a host would and returns the printer's state; the connection must succeed. */
    protected PrinterInfo connect(MiniToyNetwork network) {
        List<Object[]> got = connectWith(network);
        await("connect", () -> !got.isEmpty());
        assertEquals(MiniToyNetwork.STATE_CONNECT_SUCCESS, got.get(0)[0]);
        return (PrinterInfo) got.get(0)[1];
    }

    protected MiniToyNetwork connect() {
        MiniToyNetwork network = new MiniToyNetwork(activity);
        connect(network);
        return network;
    }

    /** Makes a call whose listener takes one int, and returns the first answer. */
    protected static int answer(Consumer<List<Integer>> call) {
        List<Integer> got = new CopyOnWriteArrayList<>();
        call.accept(got);
        await("answer", () -> !got.isEmpty());
        return got.get(0);
    }

    /** The Client keeps the first Context it was given, from whichever test came first. */
    protected static Context clientContext() throws Exception {
        Field f = Client.class.getDeclaredField("mContext");
        f.setAccessible(true);
        return (Context) f.get(null);
    }

    protected static ShadowConnectivityManager clientNetwork() throws Exception {
        return shadowOf((ConnectivityManager) clientContext().getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    /** Runs the main looper, where the SDK posts its callbacks, until done holds. */
    public static void await(String what, BooleanSupplier done) {
        await(what, 30000, done);
    }

    public static void await(String what, long ms, BooleanSupplier done) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            idleFor(10);
        }
    }

    public static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }
}
