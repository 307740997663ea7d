/*
 * Checks MiniToyNetwork and the Client singleton against the printer that PrinterTestCase starts
 * on a loopback port. It covers reading print state on connect, a printer held by another host,
 * failed connects (no network, no listener, a short status reply), the printer's Wi-Fi setup
 * commands, and the observers for connection, card and Wi-Fi changes. The Client keeps the first
 * Context it was given, and later tests share it. So tests that change connectivity reach that
 * Context through clientContext() and put the old value back in a finally block.
 */
package com.elnodex.minitoy.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.elnodex.minitoy.PrinterTestCase;
import com.elnodex.minitoy.bean.CommandInfo;
import com.elnodex.minitoy.bean.PrinterInfo;
import com.elnodex.minitoy.control.PrinterExceptionNotify;
import com.elnodex.minitoy.print.PrintAction;
import com.elnodex.minitoy.sockets.Client;
import com.elnodex.minitoy.utils.SharfUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.MiniToyPrinter;

public class MiniToyNetworkTest extends PrinterTestCase {

    @Test
    public void connectReadsThePrintersStateAndDisconnectReleasesIt() throws Exception {
        // The card holds cube.gco while startPrinting below is given cube.gcode; the state read at
        // the end shows the printer printing /receive/cube.gco. 2000 lines keep the print running
        // through the reconnect.
        onCard("cube.gco", 2000);
        MiniToyNetwork network = connect();
        List<Integer> printing = new CopyOnWriteArrayList<>();
        new PrintAction(activity).startPrinting("cube.gcode", (s, p, t) -> printing.add(s));
        await("print", () -> printing.contains(PrintAction.STATE_PRINT_STEP_BEGIN));

        network.disconnect();
        // Both must hold: the printer has dropped its controller, and the Client has left the
        // connected state.
        await("release", () -> printer.controller == null && client.mSocketState != Client.STATE_CONNECT_SUCCESS);
        idleFor(300); // Client's send thread marks the closed socket failed a moment later

        // A fresh MiniToyNetwork learns of the running print only from what the printer reports on
        // connect.
        PrinterInfo info = connect(new MiniToyNetwork(activity));
        assertTrue(info.ismIsPrinting());
        assertFalse(info.ismIsPausing());
        assertEquals(PrinterInfo.STATE_PRINT_PRINTING, info.getmPrintingStep());
        assertEquals(PrinterInfo.STATE_SD_OK, info.getmSdCardState());
        assertEquals("/receive/cube.gco", info.getmPrintingFileName());
    }

    @Test
    public void anotherPhonesPrinterIsReportedAndLogoutFreesIt() throws Exception {
        // A second raw connection takes control first by sending an M37 line with the name
        // OtherPhone.
        try (Socket other = new Socket("127.0.0.1", printer.port())) {
            new PrintWriter(other.getOutputStream(), true).println("M37 S1 HOtherPhone");
            await("other phone", () -> printer.controller != null);

            MiniToyNetwork network = new MiniToyNetwork(activity);
            List<Object[]> got = connectWith(network);
            await("answer", () -> !got.isEmpty());
            assertEquals(MiniToyNetwork.STATE_OTHER_CONTROL, got.get(0)[0]);
            // The name is reported lower-cased: OtherPhone was sent, and otherphone is read back.
            assertEquals("otherphone", ((PrinterInfo) got.get(0)[1]).getmOtherControlName());

            assertEquals(MiniToyNetwork.STATE_CONFIG_SUCCESS, answer(told -> network.logout(told::add)));
            assertNull(printer.controller);
            // The idle gives the printer time to send its logout notice to the other socket;
            // available() then reads whatever has arrived without blocking.
            idleFor(200);
            InputStream in = other.getInputStream();
            byte[] told = new byte[in.available()];
            in.read(told);
            assertTrue(new String(told).contains("BEGCTL1_DisConSucENDCTL"));

            // After logout, the same MiniToyNetwork can take control.
            connect(network);
        }
    }

    @Test
    public void withoutANetworkConnectFails() throws Exception {
        printer.close();
        // The Client keeps the first test's Context, so the network is removed from that Context's
        // manager; the old value is put back in finally for later tests.
        ConnectivityManager manager = (ConnectivityManager) clientContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        try {
            List<Object[]> got = connectWith(new MiniToyNetwork(activity));
            await("answer", () -> !got.isEmpty());
            assertEquals(MiniToyNetwork.STATE_CONNECT_FAIL, got.get(0)[0]);
        } finally {
            shadowOf(manager).setActiveNetworkInfo(active);
        }
    }

    @Test
    public void withNothingListeningTheTenthFailedTryReportsOnce() {
        // With the printer closed, nothing listens on the port, so every try fails.
        printer.close();
        long start = System.currentTimeMillis();
        List<Object[]> got = connectWith(new MiniToyNetwork(activity));
        // 70 s leaves room for ten tries; the message below counts nine 5 s waits between them, so
        // the check asks for at least 44 s.
        await("ten tries", 70000, () -> !got.isEmpty());
        assertEquals(MiniToyNetwork.STATE_CONNECT_FAIL, got.get(0)[0]);
        assertTrue("nine 5 s waits", System.currentTimeMillis() - start >= 44000);
        // Another 6 s, longer than one wait, shows the failure is reported just once.
        idleFor(6000);
        assertEquals(1, got.size());
    }

    @Test
    public void closeDuringTheRetryWaitEndsTheRetries() throws Exception {
        int port = printer.port();
        printer.close();
        List<Object[]> got = connectWith(new MiniToyNetwork(activity));
        // The Client is closed during the first retry wait. A printer then runs on the same port
        // for 6.5 s, longer than one 5 s wait; no answer and no controller show that no later try
        // was made.
        idleFor(1500);
        client.close();
        printer = new MiniToyPrinter(port, null, card, "MiniToy-test");
        idleFor(6500);
        assertTrue(got.isEmpty());
        assertNull(printer.controller);
    }

    @Test
    public void aShortStatusReplyFailsTheConnect() throws Exception {
        // Port 0 lets the system pick a free port, which SharfUtils then hands to the SDK in place
        // of the printer's port.
        try (ServerSocket old = new ServerSocket(0)) {
            SharfUtils.setPort(activity, old.getLocalPort());
            Thread firmware = new Thread(() -> {
                try (Socket s = old.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    for (String line; (line = in.readLine()) != null; ) {
                        Thread.sleep(40);
                        // M37 lines get one fixed reply and all other lines get the short status
                        // reply; the connect must still end in STATE_CONNECT_FAIL.
                        s.getOutputStream().write((line.startsWith("M37") ? "BEGCTL0_ConSucENDCTL" : "BEGPRT 1ENDPRT").getBytes());
                    }
                } catch (Exception e) {
                }
            });
            firmware.start();
            List<Object[]> got = connectWith(new MiniToyNetwork(activity));
            await("answer", () -> !got.isEmpty());
            assertEquals(MiniToyNetwork.STATE_CONNECT_FAIL, got.get(0)[0]);
        }
    }

    @Test
    public void printerWifiSetUp() {
        MiniToyNetwork network = new MiniToyNetwork(activity);
        // Before any connect, each Wi-Fi call answers STATE_DISCONNECT_ERROR and the printer's
        // SSID stays as it started, so none of the calls reached it.
        assertEquals(MiniToyNetwork.STATE_DISCONNECT_ERROR, answer(got -> network.tellPrinterLANSSID("HomeNet", got::add)));
        assertEquals(MiniToyNetwork.STATE_DISCONNECT_ERROR, answer(got -> network.tellPrinterLANPassword("secret", got::add)));
        assertEquals(MiniToyNetwork.STATE_DISCONNECT_ERROR, answer(got -> network.switchWifiAPMode2STAMode(got::add)));
        assertEquals(MiniToyNetwork.STATE_DISCONNECT_ERROR, answer(got -> network.switchWifiSTAMode2APMode(got::add)));
        assertEquals(MiniToyNetwork.STATE_DISCONNECT_ERROR, answer(got -> network.getTheWifiMode(got::add)));
        assertEquals("", printer.ssid);

        connect(network);
        // Switching to STA mode is refused while the SSID and password have not yet been given.
        assertEquals(MiniToyNetwork.STATE_SSID_OR_PASSWORD_EMPTY, answer(got -> network.switchWifiAPMode2STAMode(got::add)));
        assertEquals(MiniToyNetwork.STATE_CONFIG_SUCCESS, answer(got -> network.tellPrinterLANSSID("HomeNet", got::add)));
        assertEquals(MiniToyNetwork.STATE_CONFIG_SUCCESS, answer(got -> network.tellPrinterLANPassword("secret", got::add)));
        assertEquals(MiniToyNetwork.STATE_CONFIG_SUCCESS, answer(got -> network.switchWifiAPMode2STAMode(got::add)));
        assertEquals(MiniToyNetwork.STATE_STA_MODE, answer(got -> network.getTheWifiMode(got::add)));
        assertEquals(MiniToyNetwork.STATE_CONFIG_SUCCESS, answer(got -> network.switchWifiSTAMode2APMode(got::add)));
        assertEquals(MiniToyNetwork.STATE_AP_MODE, answer(got -> network.getTheWifiMode(got::add)));
        // The printer kept both values sent above.
        assertEquals(Arrays.asList("HomeNet", "secret"), Arrays.asList(printer.ssid, printer.password));
    }

    @Test
    public void observersHearTheConnectionAndTheCard() throws Exception {
        List<String> heard = new CopyOnWriteArrayList<>();
        new PrinterExceptionNotify(activity).registerObserver(new PrinterExceptionNotify.ExceptionObserver() {
            public void onNetworkStateChanged(int state) {
                heard.add("net " + state);
            }

            public void onSdCardStateChanged(int state) {
                heard.add("sd " + state);
            }
        });
        MiniToyNetwork network = connect();
        // The observer is told Client's socket state codes, so a connection shows up as
        // Client.STATE_CONNECT_SUCCESS.
        await("online", () -> heard.contains("net " + Client.STATE_CONNECT_SUCCESS));

        // Moving the card folder away and back makes the printer report the card removed and then
        // OK.
        File out = new File(card.getParentFile(), "card-out");
        assertTrue(card.renameTo(out));
        await("card removed", () -> heard.contains("sd " + PrinterExceptionNotify.STATE_SD_REMOVE));
        assertTrue(out.renameTo(card));
        await("card back", () -> heard.contains("sd " + PrinterExceptionNotify.STATE_SD_OK));

        // Clearing first means the offline state must come from the disconnect below.
        heard.clear();
        network.disconnect();
        await("offline", () -> heard.contains("net " + PrinterExceptionNotify.STATE_OFF_LINE));

        // A screen that goes away unregisters its observer; the client then holds nothing of it.
        Field observers = Client.class.getDeclaredField("mObservers");
        // mObservers is private, so it is read by reflection. Registering and then unregistering
        // one observer through PrinterExceptionNotify must leave its size unchanged.
        observers.setAccessible(true);
        List<?> clientObservers = (List<?>) observers.get(client);
        int before = clientObservers.size();
        PrinterExceptionNotify notify = new PrinterExceptionNotify(activity);
        PrinterExceptionNotify.ExceptionObserver gone = new PrinterExceptionNotify.ExceptionObserver() {
            public void onNetworkStateChanged(int state) {
            }

            public void onSdCardStateChanged(int state) {
            }
        };
        notify.registerObserver(gone);
        notify.unregisterObserver(gone);
        assertEquals(before, clientObservers.size());
    }

    /**
     * Gives the shadow WifiManager a connection with the given SSID, as if the phone had joined
     * that network.
     */
    private static void joinWifi(WifiManager wifi, String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    @Test
    public void wifiWatchTellsWhenTheNetworkBecomesAMiniToy() throws Exception {
        // Wi-Fi and connectivity are read from the Client's Context, which may belong to an
        // earlier test.
        Context context = clientContext();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = manager.getActiveNetworkInfo();
        // The active network becomes a connected Wi-Fi one for the check below.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        joinWifi(wifi, "HomeNet");
        List<Boolean> heard = new CopyOnWriteArrayList<>();
        Client.SocketObserver observer = new Client.SocketObserver() {
            public void onSocketConnStateChanged(int socketState) {
            }

            public void onSdCardStateChanged(int sdcardState) {
            }

            public void onRecProcessDone(CommandInfo commandInfo) {
            }

            public void onWifiConnStateChanged(boolean isMiniToy) {
                heard.add(isMiniToy);
            }
        };
        client.registerObserver(observer);
        client.startCheckWifiStateTask();
        try {
            // For 400 ms on HomeNet the observer hears nothing. After that, each SSID switch must
            // bring exactly one call: true for MiniToy-3F2A, then false for HomeNet.
            idleFor(400);
            assertTrue(heard.isEmpty());
            joinWifi(wifi, "MiniToy-3F2A");
            await("MiniToy network", () -> heard.equals(Arrays.asList(true)));
            joinWifi(wifi, "HomeNet");
            await("home network", () -> heard.equals(Arrays.asList(true, false)));
        } finally {
            // The check task, the observer and the active network are all undone, so the shared
            // Client does not carry them into the next test.
            client.destoryCheckWifiStateTask();
            client.unregisterObserver(observer);
            shadowOf(manager).setActiveNetworkInfo(active);
        }
    }
}
