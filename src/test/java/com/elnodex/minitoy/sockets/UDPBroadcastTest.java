package com.elnodex.minitoy.sockets;

import static org.junit.Assert.assertEquals;

import com.elnodex.minitoy.PrinterTestCase;

import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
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
        search.searchMiniToy((info, address) -> {
            found.add(info + "@" + address);
            search.stopSearch();
        });
        await("printer found", () -> !found.isEmpty());
        assertEquals("MiniToy-test@127.0.0.2", found.get(0));

        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] ask = "M1004".getBytes();
            socket.send(new DatagramPacket(ask, ask.length, InetAddress.getByName("127.0.0.2"), 9999));
        }
        idleFor(500);
        assertEquals(1, found.size());
    }
}
