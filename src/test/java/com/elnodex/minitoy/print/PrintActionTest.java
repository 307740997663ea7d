/*
 * Tests PrintAction against the connected printer. It covers uploading a local file and printing
 * it, printing a file already on the card, pausing, resuming, reading progress and stopping,
 * ending an upload by stop or by a dropped link, and fetching a card file through a raw
 * CommandInfo. Listener reports are kept as {state, position, size} in heard, which recorder()
 * clears before each call.
 */
package com.elnodex.minitoy.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elnodex.minitoy.PrinterTestCase;
import com.elnodex.minitoy.bean.CommandInfo;
import com.elnodex.minitoy.connect.MiniToyNetwork;
import com.elnodex.minitoy.utils.FileUtils;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PrintActionTest extends PrinterTestCase {

    private final List<long[]> heard = new CopyOnWriteArrayList<>();

    private PrintAction.OnStartPrintingListener recorder() {
        heard.clear();
        return (state, position, size) -> heard.add(new long[] {state, position, size});
    }

    /**
     * True if any report so far has this state, whatever its position and size.
     */
    private boolean heard(int state) {
        for (long[] h : heard) if (h[0] == state) return true;
        return false;
    }

    @Test
    public void uploadArrivesByteForByteThenPrints() throws Exception {
        File local = tmp.newFile("Cube.gcode");
        Files.write(local.toPath(), Collections.nCopies(340, "G1 X1 Y1"));
        connect();
        PrintAction print = new PrintAction(activity);
        print.updateFileAndPrinting(local.getParent(), "Missing.gcode", recorder());
        // A missing local file is reported during the call, so the first entry is read without
        // waiting.
        assertEquals(PrintAction.STATE_LOCAL_FILE_NOT_EXIST, heard.get(0)[0]);

        print.updateFileAndPrinting(local.getParent(), local.getName(), recorder());
        await("print", () -> heard(PrintAction.STATE_PRINT_STEP_BEGIN));
        // The upload is stored as receive/cube.gco, lower-cased and with the .gco ending, and is
        // byte for byte equal to the local file.
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(new File(card, "receive/cube.gco").toPath()));

        List<Long> uploaded = new ArrayList<>();
        List<Long> stages = new ArrayList<>();
        // Uploads come in 1024-byte steps ending at the file's length. On a system with \n line
        // endings, the 340 nine-byte lines make 3060 bytes, giving 0, 1024, 2048, 3060. Stages
        // drop repeated states and keep their order.
        for (long[] h : heard) {
            if (h[0] == PrintAction.STATE_PRINT_STEP_UPLOADING) uploaded.add(h[1]);
            if (stages.isEmpty() || stages.get(stages.size() - 1) != h[0]) stages.add(h[0]);
        }
        assertEquals(Arrays.asList(0L, 1024L, 2048L, local.length()), uploaded);
        assertEquals(Arrays.asList(20L, 14L, 15L, 17L, 16L, 18L), stages);
    }

    @Test
    public void printsAFileAlreadyOnTheCard() throws Exception {
        onCard("part.gco", 100);
        connect();
        PrintAction print = new PrintAction(activity);
        print.startPrinting("nothere.gcode", recorder());
        await("answer", () -> !heard.isEmpty());
        // A name with no file on the card is refused with STATE_OPEN_SD_FILE_ERROR.
        assertEquals(PrintAction.STATE_OPEN_SD_FILE_ERROR, heard.get(0)[0]);

        print.startPrinting("Part.gcode", recorder());
        await("print", () -> heard(PrintAction.STATE_PRINT_STEP_BEGIN));
        // Part.gcode is looked up as /receive/part.gco.
        assertEquals("/receive/part.gco", printer.print.path);
    }

    @Test
    public void pauseResumeProgressAndStop() throws Exception {
        onCard("long.gco", 5000);
        connect();
        PrintAction print = new PrintAction(activity);
        print.startPrinting("long.gcode", recorder());
        await("print", () -> heard(PrintAction.STATE_PRINT_STEP_BEGIN));

        assertEquals(PrintAction.STATE_ACTION_SUCCESS, answer(got -> print.suspendPrinting(got::add)));
        assertTrue(printer.print.paused);
        // Pausing moves the Client from printing to paused.
        assertTrue(client.mIsPauseing);
        assertFalse(client.mIsPrinting);

        List<long[]> progress = new CopyOnWriteArrayList<>();
        print.getPrintingProgress((state, printed, total) -> progress.add(new long[] {state, printed, total}));
        await("progress", () -> !progress.isEmpty());
        // Progress is read while paused, so the printer's line count cannot move between the two
        // reads; the total is the file's 5000 lines.
        assertArrayEquals(new long[] {PrintAction.STATE_ACTION_SUCCESS, printer.print.printed, 5000}, progress.get(0));

        assertEquals(PrintAction.STATE_ACTION_SUCCESS, answer(got -> print.resumePrinting(got::add)));
        assertFalse(printer.print.paused);
        assertFalse(client.mIsPauseing);
        assertTrue(client.mIsPrinting);

        assertEquals(PrintAction.STATE_ACTION_SUCCESS, answer(got -> print.stopPrinting(got::add)));
        assertNull(printer.print);
        assertFalse(client.mIsPrinting);
        // Once the print is stopped, pausing answers STATE_NOT_PRINTING.
        assertEquals(PrintAction.STATE_NOT_PRINTING, answer(got -> print.suspendPrinting(got::add)));
    }

    /**
     * Waits for an upload position of 2048 or more, so at least two chunks have gone out while the
     * larger file is still being sent.
     */
    private void awaitTwoChunks() {
        await("upload", () -> heard.stream().anyMatch(h -> h[0] == PrintAction.STATE_PRINT_STEP_UPLOADING && h[1] >= 2048));
    }

    @Test
    public void stopOrALostLinkDuringUploadEndsTheUpload() throws Exception {
        File big = tmp.newFile("Big.gcode");
        Files.write(big.toPath(), Collections.nCopies(3000, "G1 X2 Y2"));
        MiniToyNetwork network = connect();
        PrintAction print = new PrintAction(activity);
        print.updateFileAndPrinting(big.getParent(), big.getName(), recorder());
        awaitTwoChunks();
        // A stop in mid-upload answers success, the printer ends its upload, and the connection
        // still answers a Wi-Fi mode query.
        assertEquals(PrintAction.STATE_ACTION_SUCCESS, answer(got -> print.stopPrinting(got::add)));
        await("upload end", () -> !printer.uploading);
        assertEquals(MiniToyNetwork.STATE_AP_MODE, answer(got -> network.getTheWifiMode(got::add)));

        print.updateFileAndPrinting(big.getParent(), big.getName(), recorder());
        awaitTwoChunks();
        // Closing the Client drops the link in mid-upload; the printer must end that upload before
        // a new connect.
        client.close(); // the link drops
        await("link lost", () -> !printer.uploading);
        connect();

        File small = tmp.newFile("Small.gcode");
        Files.write(small.toPath(), Collections.nCopies(10, "G1 X1 Y1"));
        // After both ended uploads, a small one still arrives whole and prints.
        print.updateFileAndPrinting(small.getParent(), small.getName(), recorder());
        await("print", () -> heard(PrintAction.STATE_PRINT_STEP_BEGIN));
        assertEquals("/receive/small.gco", printer.print.path);
        assertArrayEquals(Files.readAllBytes(small.toPath()), Files.readAllBytes(new File(card, "receive/small.gco").toPath()));
    }

    @Test
    public void fetchesAFileFromTheCard() throws Exception {
        String content = "solid cube\nfacet normal 0 0 1\n";
        new File(card, "receive").mkdirs();
        Files.write(new File(card, "receive/model.txt").toPath(), content.getBytes());
        File cached = new File(FileUtils.getCacheDir(clientContext()), "model.txt");
        // The old cached copy is deleted, so the content check can only pass on a fresh fetch.
        cached.delete();
        connect();

        List<String> got = new CopyOnWriteArrayList<>();
        client.setCommandInfo(new CommandInfo("BEGTXT", "ENDTXT", "M33/receive/model.txt", false, "model.txt"));
        client.sendCommandInfo(10, got::add);
        await("file", () -> !got.isEmpty());
        // The reply is M33SUCCESS, and the file lands in the cache under the last name given to
        // CommandInfo.
        assertEquals("M33SUCCESS", got.get(0));
        assertEquals(content, new String(Files.readAllBytes(cached.toPath())));
    }
}
