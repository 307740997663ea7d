package com.elnodex.minitoy.control;

import android.app.Activity;

import com.elnodex.minitoy.bean.CommandInfo;
import com.elnodex.minitoy.sockets.Client;

import java.util.ArrayList;
import java.util.List;

/**
 * This class relays the shared Client's connection and SD-card events to registered observers on
 * the UI thread. Each instance registers its own socket observer with the client while it has
 * observers: with the first one registered, until the last one is unregistered.
 */
public class PrinterExceptionNotify {
    public static final int STATE_ON_LINE = 11; // 在线
    public static final int STATE_OFF_LINE = 22; // 连接异常，掉线
    private static final int STATE_OUT_CONTROL = 33; // 失控状态
    /**
     * The SD codes reuse the network values, so 11 means either online or SD init failure. The
     * meaning depends on which callback delivers it.
     */
    public static final int STATE_SD_OK = 10; // SD卡正常
    public static final int STATE_SD_INIT_FAIL = 11; // SD卡初始化失败
    public static final int STATE_SD_REMOVE = 12; // SD卡移除
    public static final int STATE_SD_FAIL = 13; // SD卡故障

    private Client mClient;
    private Activity mActivity;
    private Client.SocketObserver mSocketObserver;

    public interface ExceptionObserver {
        /**
         * 用于捕捉打印机联网异常信息，掉线或者失控
         *
         * @param state [STATE_ON_LINE, STATE_OFF_LINE]
         */
        void onNetworkStateChanged(int state);

        /**
         * SD卡状态变化
         * (STATE_SD_OK, STATE_SD_INIT_FAIL, STATE_SD_REMOVE, STATE_SD_FAIL)
         *
         * @param state
         */
        void onSdCardStateChanged(int state);
    }

    private List<ExceptionObserver> mObservers = new ArrayList<>();

    public void registerObserver(ExceptionObserver observer) {
        // A null observer or one already registered is ignored, so each observer is called at most
        // once per event.
        if (observer != null) {
            synchronized (mObservers) {
                if (!mObservers.contains(observer)) {
                    mObservers.add(observer);
                }
            }
            mClient.registerObserver(mSocketObserver);
        }
    }

    public PrinterExceptionNotify(Activity activity) {
        this.mActivity = activity;
        if (mClient == null) {
            mClient = Client.getInstance(activity);
        }
        mSocketObserver = new Client.SocketObserver() {

            @Override
            public void onWifiConnStateChanged(boolean isOpen) {
            }

            @Override
            public void onSocketConnStateChanged(final int state) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the out-of-control state 33 is rewritten, to offline 22. Every
                        // other client state passes through unchanged.
                        if (state == STATE_OUT_CONTROL) {
                            // 失控状态按掉线通知
                            notifyNetworkStateChanged(STATE_OFF_LINE);
                        } else {
                            notifyNetworkStateChanged(state);
                        }
                    }
                });

            }

            @Override
            public void onSdCardStateChanged(final int state) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifySdCardStateChanged(state);
                    }
                });
            }

            @Override
            public void onRecProcessDone(CommandInfo info) {
            }

        };
    }

    public void unregisterObserver(ExceptionObserver observer) {
        if (observer != null) {
            synchronized (mObservers) {
                if (mObservers.contains(observer)) {
                    mObservers.remove(observer);
                }
            }
            if (mObservers.isEmpty()) {
                mClient.unregisterObserver(mSocketObserver);
            }
        }
    }

    private void notifyNetworkStateChanged(int state) {
        // Observers are called in registration order while holding the list lock, over a copy, so
        // an observer may unregister itself.
        synchronized (mObservers) {
            for (ExceptionObserver obs : new ArrayList<>(mObservers)) {
                obs.onNetworkStateChanged(state);
            }
        }
    }

    private void notifySdCardStateChanged(int state) {
        synchronized (mObservers) {
            for (ExceptionObserver obs : new ArrayList<>(mObservers)) {
                obs.onSdCardStateChanged(state);
            }
        }
    }
}
