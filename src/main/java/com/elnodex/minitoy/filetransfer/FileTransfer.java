/*
 * Uploads a local file to the connected device in fixed 1024-byte chunks over the shared Client,
 * driven by the device's text replies. startTransfer checks the file's length and sends an M28
 * request naming that length and the remote file. The reply callback runs on the UI thread: it
 * sends the first chunk on the start reply, one more chunk per OK reply, and calls stopTransfer,
 * which sends M29, on the stop reply. The open stream, buffer, packet and chunk counter are fields
 * shared across these callbacks, so one instance carries one transfer at a time, and
 * OnUploadListener receives every status and progress report.
 */
package com.elnodex.minitoy.filetransfer;

import android.app.Activity;

import com.elnodex.minitoy.bean.CommandInfo;
import com.elnodex.minitoy.golbals.Glo;
import com.elnodex.minitoy.golbals.TimeOut;
import com.elnodex.minitoy.sockets.Client;
import com.elnodex.minitoy.sockets.Packet;
import com.elnodex.minitoy.sockets.interfaces.ISocketResponse;
import com.elnodex.minitoy.utils.UiUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class FileTransfer {
    /**
     * Codes passed as the type argument of OnUploadListener.response; STATE_START_TRANSFER is also
     * used for each progress update and for the final full-length report.
     */
    public static final int STATE_FILE_NOT_EXIST = 10;
    public static final int STATE_FAIL_CREATE_FILE = 11;
    public static final int STATE_SD_ERROR = 12;
    public static final int STATE_START_TRANSFER = 13;
    public static final int STATE_WRITE_ERROR = 14;

    private long fileLength;
    private File mFileTransfer;
    private byte []mBuffer;
    private Packet sendPacket;
    private Activity mActivity;
    private Client mClient;
    private OnUploadListener mListener;
    private String mPathName;
    private String mFileName;
    private FileInputStream mFileInputStream;
    /**
     * Index of the chunk being sent: reset to 0 on the start reply and raised by one per OK reply,
     * it also gives progress as sendCount * sendLen.
     */
    private int sendCount = 0;
    String tempName = "";
    /**
     * Chunk size in bytes: it sizes mBuffer and every packet except a shorter final one.
     */
    private int sendLen = 1024;
    private long testTime;

    public FileTransfer(Activity mActivity) {
        this.mActivity = mActivity;
        if (mClient == null) {
            mClient = Client.getInstance(mActivity);
        }
    }

    public void startTransfer(String pathName, String fileName, OnUploadListener listener) {
        mListener = listener;
        mPathName = pathName;
        mFileName = fileName;
        // A transfer that ended without M29 (timeout, error, lost link) leaves its file and a
        // part-read stream behind: that stream is closed, and this transfer reads its own file
        // from the start.
        closeTheFile();
        // getTheFileLength reads the mFileName field, so the assignments above must come first; -1
        // means the file is missing or is a directory, while an empty file gives 0 and still goes
        // ahead.
        fileLength = getTheFileLength(mPathName);
        if (fileLength == -1) {
            mListener.response(STATE_FILE_NOT_EXIST, 0, 0);
            return;
        }
        prepareToTransfer(mFileName, fileLength);
    }

    private void prepareToTransfer(final String fileName, final long fileLength) {
        // Builds the request as M28_SEND, the byte count, a space, then the remote path: a
        // 2048-byte file whose converted name is part.gcode gives "M28 K2048 F/receive/part.gco".
        StringBuffer fileRequest = new StringBuffer();
        fileRequest.append(Glo.M28_SEND)
                .append(String.valueOf(fileLength))
                .append(" ")
                .append("F/receive/");
        tempName = UiUtils.exChangeUpper2Low(fileName);
        try {
            // Keeps the text before the first dot and adds .gco, so a.b.txt becomes a.gco; a name
            // such as "." splits to an empty array, the index throws, and tempName keeps the
            // converted name from the line above.
            tempName = UiUtils.exChangeUpper2Low(fileName).split("\\.")[0] + ".gco";
        } catch (Exception e) {
            e.printStackTrace();
        }
        fileRequest.append(tempName);
        CommandInfo commandInfo = new CommandInfo(Glo.M28_B, Glo.M28_E, fileRequest.toString(), true, false);
        mClient.setCommandInfo(commandInfo);
        mClient.sendCommandInfo(TimeOut.FILE_TRANSFER_M28, new ISocketResponse() {
            @Override
            public void onSocketResponse(final String txt) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Replies are tested in this order with contains, so the first matching
                        // token decides the branch.
                        if (txt.contains(Glo.M28_SD_ERROR)) {
                            mListener.response(STATE_SD_ERROR, 0, 0);
                        } else if (txt.contains(Glo.M28_CREATE_FILE_ERROR)) {
                            mListener.response(STATE_FAIL_CREATE_FILE, 0, 0);
                        } else if (txt.contains(Glo.M28_START_TRANSFER)) {
                            mListener.response(STATE_START_TRANSFER, 0, fileLength);
                            sendCount = 0;
                            doRealTransfer(sendCount);
                        } else if (txt.contains(Glo.M28_RECEIVE_OK)) {
                            // Each OK acknowledges a chunk, so the count rises before the next
                            // chunk is read; with 1024-byte chunks the third OK reports 3072
                            // bytes, which can exceed fileLength after the final partial chunk.
                            sendCount += 1;
                            doRealTransfer(sendCount);
                            mListener.response(STATE_START_TRANSFER, sendCount * sendLen, fileLength);
                        } else if (txt.contains(Glo.M28_WRITE_ERROR)) {
                            mListener.response(STATE_WRITE_ERROR, 0, 0);
                        } else if (txt.contains(Glo.M28_LAST_DATA)) {
                            stopTransfer(true);
                        } else if (txt.contains("TIMEOUT")) {
                        }
                    }
                });
            }
        });
    }

    private void doRealTransfer(int currentIndex) {
        try {
            // The file and stream open lazily on the first chunk and stay open across calls, so
            // each read continues where the previous chunk stopped; if opening fails the stream
            // stays null, and the read below throws into the catch.
            if (mFileTransfer == null) {
                mFileTransfer = new File(mPathName, mFileName);
            }
            if (mFileInputStream == null) {
                mFileInputStream = new FileInputStream(mFileTransfer);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            mListener.response(STATE_FILE_NOT_EXIST, 0, 0);
        }
        if (sendPacket == null) {
            sendPacket = new Packet();
        }
        if (mBuffer == null) {
            mBuffer = new byte[sendLen];
        }
        try {
            // At end of stream read returns -1, which makes the array size below negative; that
            // exception is caught, so nothing is sent.
            int len = mFileInputStream.read(mBuffer);

            if (sendCount == 0) {
                testTime = System.currentTimeMillis();
            }
            // Example: a 2500-byte file reads 1024, 1024, then 452 bytes, and only that last read
            // is copied into an exactly sized array, so no stale bytes from the previous chunk are
            // packed.
            if (len != sendLen) {
                byte[] lastBuffer = new byte[len];
                System.arraycopy(mBuffer, 0, lastBuffer, 0, len);
                sendPacket.pack(lastBuffer);
            } else {
                sendPacket.pack(mBuffer);
            }
            mClient.send(sendPacket);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopTransfer(final boolean isNeedRes) {
        // Sends M29 with the same reply markers as M28; isNeedRes decides whether a matching reply
        // reports the full length as finished progress.
        CommandInfo commandInfo = new CommandInfo(Glo.M29_B, Glo.M29_E, Glo.M29_SEND, true, true);
        mClient.setCommandInfo(commandInfo);
        mClient.sendCommandInfo(TimeOut.FILE_STOP_TRANSFER_M29, new ISocketResponse() {
            @Override
            public void onSocketResponse(final String res) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (res.contains(Glo.M29_RES)) {
                            if (isNeedRes) {
                                mListener.response(STATE_START_TRANSFER, fileLength, fileLength);
                            }
                        } else if (res.contains("TIMEOUT")) {
                        }
                    }
                });
            }
        });
        // The stream is closed and the buffer and packet are dropped right after the command is
        // queued, without waiting for the reply, so a later transfer allocates fresh ones.
        closeTheFile();
        sendPacket = null;
        mBuffer = null;

    }

    /**
     * Closes and drops the stream and the file, so the next transfer opens its file from the start.
     */
    private void closeTheFile() {
        try {
            if (mFileInputStream != null) {
                mFileInputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared even when close throws, so doRealTransfer reopens the file instead of reusing
        // the old stream.
        mFileInputStream = null;
        mFileTransfer = null;
    }

    private long getTheFileLength(String pathName) {
        File file = new File(pathName, mFileName);
        if (file.exists() && file.isFile()) {
            return file.length();
        }
        return -1;
    }

    /**
     * Receives one of the STATE_ codes with bytes sent and total bytes; the failure states pass 0
     * for both.
     */
    public interface OnUploadListener {
        void response(int type, long currentSize, long maxSize);
    }

}
