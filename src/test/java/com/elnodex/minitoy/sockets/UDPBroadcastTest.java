package com.elnodex.minitoy.sockets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elnodex.minitoy.PrinterTestCase;

import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

public class UDPBroadcastTest extends PrinterTestCase {

    @Override
    protected String udpAddress() {
        return "127.0.0.2";
    }

    @Test
    public void searchFindsThePrinterAndStopEndsIt() throws Exception {
        System.setProperty("minitoy.broadcast.address", "127.0.0.2");
        UDPBroadcast search = new UDPBroadcast(activity);
        final List<String> found = new CopyOnWriteArrayList<>();
        UDPBroadcast.OnGetMiniToyAddressListener once = (info, address) -> {
            found.add(info + "@" + address);
            search.stopSearch();
        };
        searchUntil(search, once, () -> !found.isEmpty());
        assertEquals("MiniToy-test@127.0.0.2", found.get(0));

        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] ask = "M1004".getBytes();
            socket.send(new DatagramPacket(ask, ask.length, InetAddress.getByName("127.0.0.2"), 9999));
        }
        idleFor(500);
        assertEquals(1, found.size());

        // stopped after the reply came in but before the UI thread took it
        for (int i = 0; i < 50 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            search.searchMiniToy(once);
            Thread.sleep(200);
        }
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        search.stopSearch();
        idleFor(300);
        assertEquals(1, found.size());

        // a receiver that could not open its port has ended; the next search makes a new one
        try (DatagramSocket taken = new DatagramSocket(new InetSocketAddress("127.0.0.1", 9999))) {
            search.searchMiniToy(once);
            idleFor(500);
        }
        searchUntil(search, once, () -> found.size() == 2);
    }

    /** Searches again now and then, as a host does: a reply that comes before the receiver listens is lost. */
    private static void searchUntil(UDPBroadcast search, UDPBroadcast.OnGetMiniToyAddressListener l, BooleanSupplier done) {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            search.searchMiniToy(l);
            idleFor(200);
        }
        assertTrue(done.getAsBoolean());
    }
}
