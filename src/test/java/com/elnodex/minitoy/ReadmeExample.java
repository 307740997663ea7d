/*
 * Runs the host-side flow from start to end against one printer. It watches network and card
 * states, finds a printer by UDP broadcast, connects, uploads and prints a local file, reads
 * progress, stops and disconnects. Each listener writes into a shared holder, and the next step
 * starts only once PrinterTestCase.await sees that answer; await runs the main looper, where the
 * SDK posts its callbacks.
 */
package com.elnodex.minitoy;

import static com.elnodex.minitoy.PrinterTestCase.await;

import android.app.Activity;

import com.elnodex.minitoy.connect.MiniToyNetwork;
import com.elnodex.minitoy.control.PrinterExceptionNotify;
import com.elnodex.minitoy.print.PrintAction;
import com.elnodex.minitoy.sockets.UDPBroadcast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The README example: plays the Unity scripts' part against a running printer (or its stand-in).
 * Run it with -Dtest=ReadmeExample -Dexample.file=FILE -Dminitoy.broadcast.address=ADDRESS.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {

    @Test
    public void searchConnectPrintAndStop() {
        // With example.file unset, getProperty returns null and this constructor throws
        // NullPointerException before any search starts.
        File file = new File(System.getProperty("example.file"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        new PrinterExceptionNotify(activity).registerObserver(new PrinterExceptionNotify.ExceptionObserver() {
            public void onNetworkStateChanged(int state) {
                System.out.println("network state " + state);
            }

            public void onSdCardStateChanged(int state) {
                System.out.println("sd card state " + state);
            }
        });

        final AtomicReference<String> address = new AtomicReference<>();
        final UDPBroadcast search = new UDPBroadcast(activity);
        search.searchMiniToy((info, ip) -> {
            System.out.println("found " + info + " at " + ip);
            // compareAndSet keeps only the first printer's address; answers that arrive before
            // stopSearch takes effect are printed but not used.
            address.compareAndSet(null, ip);
            search.stopSearch();
        });
        await("a printer", () -> address.get() != null);

        // -1 stands for no answer yet. It is reset before each later call, so await waits for that
        // call's answer and not the previous one.
        final AtomicInteger state = new AtomicInteger(-1);
        MiniToyNetwork network = new MiniToyNetwork(activity);
        network.setIp(address.get());
        network.connect((s, info) -> {
            System.out.println("connect state " + s + (info == null ? "" : ", printing " + info.ismIsPrinting()
                    + ", sd card " + info.getmSdCardState() + ", file '" + info.getmPrintingFileName() + "'"));
            state.set(s);
        });
        // Any state of 0 or more ends the wait, so a failed connect is printed and the steps go
        // on.
        await("connect", () -> state.get() >= 0);

        PrintAction print = new PrintAction(activity);
        print.updateFileAndPrinting(file.getAbsoluteFile().getParent(), file.getName(), (s, position, size) -> {
            System.out.println("print state " + s + " " + position + "/" + size);
            state.set(s);
        });
        // Upload states do not end this wait; if BEGIN never comes, await fails after its 30 s
        // default.
        await("printing", () -> state.get() == PrintAction.STATE_PRINT_STEP_BEGIN);

        PrinterTestCase.idleFor(1000); // let some lines print
        state.set(-1);
        print.getPrintingProgress((s, printed, total) -> {
            System.out.println("progress state " + s + ", " + printed + " of " + total + " lines");
            state.set(s);
        });
        await("progress", () -> state.get() >= 0);

        state.set(-1);
        print.stopPrinting(s -> {
            System.out.println("stop state " + s);
            state.set(s);
        });
        await("stop", () -> state.get() >= 0);

        network.disconnect();
        PrinterTestCase.idleFor(1000);
    }
}
