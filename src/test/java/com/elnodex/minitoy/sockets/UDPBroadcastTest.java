package com.elnodex.minitoy.sockets;

import static org.junit.Assert.assertEquals;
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
        search.searchMiniToy(once);
        await("printer found", () -> !found.isEmpty());
        assertEquals("MiniToy-test@127.0.0.2", found.get(0));

        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] ask = "M1004".getBytes();
            socket.send(new DatagramPacket(ask, ask.length, InetAddress.getByName("127.0.0.2"), 9999));
        }
        idleFor(500);
        assertEquals(1, found.size());

        // stopped after the reply came in but before the UI thread took it
        search.searchMiniToy(once);
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) Thread.sleep(5);
        search.stopSearch();
        idleFor(300);
        assertEquals(1, found.size());

        // a receiver that could not open its port has ended; the next search makes a new one
        try (DatagramSocket taken = new DatagramSocket(new InetSocketAddress("127.0.0.1", 9999))) {
            search.searchMiniToy(once);
            idleFor(500);
        }
        search.searchMiniToy(once);
        await("printer found again", () -> found.size() == 2);
    }
}
