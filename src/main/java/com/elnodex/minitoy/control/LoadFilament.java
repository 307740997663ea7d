/*
 * Drives the printer's filament load through the Client from getInstance: M113 heats the nozzle,
 * M596 reads readiness, M598 loads, and M108 or M599 cancel. The step reached is kept in
 * mClient.mLoadFilamentState, so a later instance resumes from it. startLoadFilament picks the
 * next command from that state, and stopLoadFilament picks the matching cancel. Replies are
 * handled on the UI thread and reported through the listeners. While heating, a shared Timer
 * checks every 10 seconds that the temperature still changes and reports a timeout if it does not.
 */
package com.elnodex.minitoy.control;

import android.app.Activity;

import com.elnodex.minitoy.bean.CommandInfo;
import com.elnodex.minitoy.golbals.TimeOut;
import com.elnodex.minitoy.sockets.Client;
import com.elnodex.minitoy.sockets.interfaces.ISocketResponse;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 耗材load
 */

public class LoadFilament {

    /**
     * Values written to mClient.mLoadFilamentState and passed to OnStartLoadFilamentListener:
     * HEARTING is heating, SUSPENDING is a paused load that M598 can resume, and
     * LOAD_FILAMENT_NONE means no load in progress.
     */
    public static final int STATE_HEARTING =10;
    public static final int STATE_LOADING = 11;
    public static final int STATE_SUSPENDING = 12;
    public static final int STATE_TIME_OUT_ERROR = 13;
    public static final int STATE_LOAD_FILAMENT_NONE = 14;

    /**
     * Reported to OnStopLoadFilamentListener when the device confirms the abort or cancel.
     */
    public static final int STATE_STOP_SUCCESS = 20;

    /**
     * Guard failures reported before any command is sent; these are the same values as in
     * AxisControl.
     */
    public static final int STATE_DISCONNECT_ERROR = 52;
    public static final int STATE_SUSPENDING_ERROR = 51;
    public static final int STATE_PRINTING_ERROR = 50;

    private Activity mActivity;
    private Client mClient;

    // Shared like the load state: one heat runs at a time, watched by the instance that follows it.
    private static Timer mHeatTimer;
    private static CheckLoadFilamentHeatTask mHeatTask;

    /**
     * Last temperature text with its tags removed, such as 195/210. It stays null until the first
     * heat reply, and while it is null the watchdog's equals call throws and is swallowed, so no
     * check happens before the first reading.
     */
    private String mLoadFilamentHeat;

    /**
     * Kept as fields because the asynchronous reply handlers report through them. The start
     * listener is still null when only continueLoadFilament was called on this instance, which is
     * why the M598 handler checks it.
     */
    OnStartLoadFilamentListener mOnLoadFilamentListener;
    OnStopLoadFilamentListener mOnStopLoadFilamentListener;

    public LoadFilament(Activity activity) {
        mActivity = activity;
        if (mClient == null) {
            mClient = Client.getInstance(mActivity);
        }
    }

    public void startLoadFilament(OnStartLoadFilamentListener onLoadFilamentListener) {

        mOnLoadFilamentListener = onLoadFilamentListener;

        // The checks run in the same order as in AxisControl: disconnect, then printing, then
        // paused. The first failure is reported with zero temperatures and nothing is sent.
        if (mClient.mThreePointsState != Client.STATE_ON_LINE) {
            mOnLoadFilamentListener.onResponse(STATE_DISCONNECT_ERROR, 0f, 0f);
            return;
        }
        if (mClient.mIsPrinting) {
            mOnLoadFilamentListener.onResponse(STATE_PRINTING_ERROR, 0f, 0f);
            return;
        }
        if (mClient.mIsPauseing) {
            mOnLoadFilamentListener.onResponse(STATE_SUSPENDING_ERROR, 0f, 0f);
            return;
        }

        // The next step follows the shared state: NONE starts heating, HEARTING reattaches to the
        // running heat, LOADING only reports itself, and SUSPENDING resumes with M598.
        if (mClient.mLoadFilamentState == STATE_LOAD_FILAMENT_NONE) {
            sendM113WarmUpHead();
        } else if (mClient.mLoadFilamentState == STATE_HEARTING) {
            // The heat is already running, so the response listener is replaced and the watchdog
            // moves to this instance, which now receives the temperatures. This handler must stay
            // in step with the one in sendM113WarmUpHead.
            stopLoadFilamentHeatTask();
            startLoadFilamentHeatTask();
            mClient.setResponseListener(TimeOut.MAIN_SEND_M113_S210, new ISocketResponse() {

                @Override
                public void onSocketResponse(final String txt) {

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (txt.startsWith("BEGHOT") && txt.endsWith("ENDHOT")) {
                                mClient.mLoadFilamentState = STATE_HEARTING;
                                mLoadFilamentHeat = txt.replace("BEGHOT", "").replace("ENDHOT", "");
                                if (!mLoadFilamentHeat.equals("")) {
                                    try {
                                        String[] heat = mLoadFilamentHeat.split("/");
                                        float curTemp = Float.valueOf(heat[0]);
                                        float doneTemp =
                                                Float.valueOf(heat[1]);
                                        mOnLoadFilamentListener.onResponse(STATE_HEARTING, curTemp, doneTemp);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                mClient.resetTimeCount(TimeOut.MAIN_SEND_M113_S210);
                            } else if (txt.contains("BEGKPHHEATEDENDKPH")) { //加热完成，开始上料
                                stopLoadFilamentHeatTask();
                                sendM596ReadLoadFilament();
                            } else if (txt.contains("TIMEOUT")) {
                                loadFilamentException();
                            }
                        }
                    });
                }
            });
        } else if (mClient.mLoadFilamentState == STATE_LOADING) {   //正在load
            mOnLoadFilamentListener.onResponse(STATE_LOADING, 0f, 0f);
        } else if (mClient.mLoadFilamentState == STATE_SUSPENDING) { //暂停外退
            sendM598StartLoadFilament();
        }

    }

    public void stopLoadFilament(OnStopLoadFilamentListener onStopLoadFilamentListener) {

        mOnStopLoadFilamentListener = onStopLoadFilamentListener;

        if (mClient.mThreePointsState != Client.STATE_ON_LINE) {
            mOnStopLoadFilamentListener.onResponse(STATE_DISCONNECT_ERROR);
            return;
        }
        if (mClient.mIsPrinting) {
            mOnStopLoadFilamentListener.onResponse(STATE_PRINTING_ERROR);
            return;
        }
        if (mClient.mIsPauseing) {
            mOnStopLoadFilamentListener.onResponse(STATE_SUSPENDING_ERROR);
            return;
        }

        // NONE, LOADING and SUSPENDING all send M599. Only heating is aborted with M108, after its
        // watchdog is stopped so it cannot report a timeout meanwhile.
        if (mClient.mLoadFilamentState == STATE_LOAD_FILAMENT_NONE) {
            sendM599CancelLoadFilament();
        } else if (mClient.mLoadFilamentState == STATE_HEARTING) {
            stopLoadFilamentHeatTask();
            sendM108AbortWarmUp();
        } else if (mClient.mLoadFilamentState == STATE_LOADING) {   //正在load
            sendM599CancelLoadFilament();
        } else if (mClient.mLoadFilamentState == STATE_SUSPENDING) { //暂停外退
            sendM599CancelLoadFilament();
        }

        // Cleared as soon as the cancel is sent, before any reply, so a cancel that times out
        // still leaves the state NONE.
        mClient.mLoadFilamentState = STATE_LOAD_FILAMENT_NONE;
    }

    /**
     * Resumes loading with M598 after the same guards. This listener only receives guard errors;
     * M598 replies go to the start listener if one was set.
     */
    public void continueLoadFilament(OnContinueLoadFilamentListener onContinueLoadFilamentListener) {
        if (mClient.mThreePointsState != Client.STATE_ON_LINE) {
            onContinueLoadFilamentListener.onResponse(STATE_DISCONNECT_ERROR);
            return;
        }
        if (mClient.mIsPrinting) {
            onContinueLoadFilamentListener.onResponse(STATE_PRINTING_ERROR);
            return;
        }
        if (mClient.mIsPauseing) {
            onContinueLoadFilamentListener.onResponse(STATE_SUSPENDING_ERROR);
            return;
        }

        sendM598StartLoadFilament();
    }

    //use M113 to heat nozzle
    private void sendM113WarmUpHead() {
        // The watchdog starts before the command, and the state becomes HEARTING before sending,
        // so a later start call reattaches instead of sending M113 again.
        startLoadFilamentHeatTask();

        CommandInfo commandInfo = new CommandInfo("BEGHOT",
                "ENDHOT", "M113 S210", true, false);
        mClient.setCommandInfo(commandInfo);
        mClient.mLoadFilamentState = STATE_HEARTING;
        mClient.sendCommandInfo(TimeOut.MAIN_SEND_M113_S210, new ISocketResponse() {

            @Override
            public void onSocketResponse(final String txt) {

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (txt.startsWith("BEGHOT") && txt.endsWith("ENDHOT")) {
                            mClient.mLoadFilamentState = STATE_HEARTING;
                            // BEGHOT195/210ENDHOT becomes 195/210, reported as current 195 and
                            // target 210. Text without a slash or a number throws, is printed and
                            // skips the callback, but the timeout count is still reset.
                            mLoadFilamentHeat =
                                    txt.replace("BEGHOT", "")
                                            .replace("ENDHOT", "");
                            if (!mLoadFilamentHeat.equals("")) {
                                try {
                                    String[] heat = mLoadFilamentHeat.split("/");
                                    float curTemp = Float.valueOf(heat[0]);
                                    float doneTemp = Float.valueOf(heat[1]);
                                    mOnLoadFilamentListener.onResponse(STATE_HEARTING, curTemp, doneTemp);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Each temperature reply restarts the client's timeout count for this
                            // command.
                            mClient.resetTimeCount(TimeOut.MAIN_SEND_M113_S210);
                        } else if (txt.contains("BEGKPHHEATEDENDKPH")) { //加热完成，开始上料
                            stopLoadFilamentHeatTask();
                            sendM596ReadLoadFilament();
                        } else if (txt.contains("TIMEOUT")) {
                            loadFilamentException();
                        }
                    }
                });
            }
        });
    }

    /**
     * Creates the shared Timer if needed and schedules one check 100 ms later, then one every 10
     * s. If a task already exists nothing is scheduled, so repeated calls never stack checks.
     */
    private void startLoadFilamentHeatTask() {
        if (mHeatTimer == null) {
            mHeatTimer = new Timer();
        }

        if (mHeatTask == null) {
            mHeatTask = new CheckLoadFilamentHeatTask();
            mHeatTimer.schedule(mHeatTask, 100, 10 * 1000);
        }
    }

    /**
     * A cancelled Timer cannot schedule again, so both fields are cleared and the next start
     * builds a new Timer. Does nothing when no task exists.
     */
    private void stopLoadFilamentHeatTask() {
        if (mHeatTimer != null && mHeatTask != null) {
            mHeatTimer.cancel();
            mHeatTask = null;
            mHeatTimer = null;
        }
    }

    /**
     * Called both from reply handlers and from the watchdog's timer thread; in both cases the
     * callback is posted to the UI thread.
     */
    private void loadFilamentException() {
        stopLoadFilamentHeatTask();
        mClient.destroyTimeoutCountTask();
        // The heat is over, so a new start sends M113 again.
        mClient.mLoadFilamentState = STATE_LOAD_FILAMENT_NONE;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mOnLoadFilamentListener.onResponse(STATE_TIME_OUT_ERROR, 0f, 0f);
            }
        });
    }

    /**
     * 准备完成后读取状态，
     */
    private void sendM596ReadLoadFilament() {
        CommandInfo commandInfo = new CommandInfo("BEGLMR", "ENDLMR", "M596", true, true);
        mClient.setCommandInfo(commandInfo);
        mClient.sendCommandInfo(TimeOut.MAIN_SEND_M596, new ISocketResponse() {
            @Override
            public void onSocketResponse(final String txt) {

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // READIED means loading can begin. The state becomes SUSPENDING first
                        // because sendM598StartLoadFilament refuses while it is still HEARTING. A
                        // PRINTING reply clears the state without a callback, and TIMEOUT clears
                        // it and reports the error.
                        if (txt.equals("BEGLMRREADIEDENDLMR")) {
                            mClient.mLoadFilamentState = STATE_SUSPENDING; //直接调M598开始上料
                            sendM598StartLoadFilament();
                        } else if (txt.equals("BEGLMRPRINTINGENDLMR")) {
                            mClient.mLoadFilamentState = STATE_LOAD_FILAMENT_NONE;
                        } else if (txt.contains("TIMEOUT")) {
                            mClient.mLoadFilamentState = STATE_LOAD_FILAMENT_NONE;
                            mOnLoadFilamentListener.onResponse(STATE_TIME_OUT_ERROR, 0f, 0f);
                        }
                    }
                });
            }
        });
    }

    //开始上料,M598
    private void sendM598StartLoadFilament() {

        // Refuses while loading or heating, so this method never sends M598 a second time during a
        // load or while the nozzle is still heating; callers in SUSPENDING or NONE pass.
        if (mClient.mLoadFilamentState == STATE_LOADING ||
                mClient.mLoadFilamentState == STATE_HEARTING) {
            return;
        }

        //开始上料
        CommandInfo commandInfo = new CommandInfo("BEGLDM", "ENDLDM", "M598", true, false);
        mClient.setCommandInfo(commandInfo);
        mClient.sendCommandInfo(TimeOut.MAIN_SEND_M598, new ISocketResponse() {

            @Override
            public void onSocketResponse(final String txt) {

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // LOADING resets this command's timeout. TIMEOVER means the load paused
                        // and is stored as SUSPENDING, so a later start or continue resends M598.
                        // TIMEOUT reports an error but leaves the state unchanged.
                        if (txt.contains("BEGLDMLOADINGENDLDM")) {
                            mClient.resetTimeCount(TimeOut.MAIN_SEND_M598);
                            if(mOnLoadFilamentListener != null) {
                                mOnLoadFilamentListener.onResponse(STATE_LOADING, 0f, 0f);
                            }
                            mClient.mLoadFilamentState = STATE_LOADING;
                        } else if (txt.contains("BEGLMRTIMEOVERENDLMR")) {
                            if(mOnLoadFilamentListener != null) {
                                mOnLoadFilamentListener.onResponse(STATE_SUSPENDING, 0f, 0f);
                            }
                            mClient.mLoadFilamentState = STATE_SUSPENDING;
                        } else if (txt.contains("TIMEOUT")) {
                            if(mOnLoadFilamentListener != null) {
                                mOnLoadFilamentListener.onResponse(STATE_TIME_OUT_ERROR, 0f, 0f);
                            }
                        }
                    }
                });
            }
        });
    }

    private void sendM108AbortWarmUp() {
        CommandInfo commandInfo = new CommandInfo("BEGKPH", "ENDKPH", "M108", true, true);
        mClient.setCommandInfo(commandInfo);
        mClient.sendCommandInfo(TimeOut.MAIN_SEND_M108, new ISocketResponse() {

            @Override
            public void onSocketResponse(final String txt) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only an exact ABORTED reply counts as success; stopLoadFilament has
                        // already cleared the state.
                        if (txt.equals("BEGKPHABORTEDENDKPH")) {
                            mOnStopLoadFilamentListener.onResponse(STATE_STOP_SUCCESS);
                            mClient.mLoadFilamentState = STATE_LOAD_FILAMENT_NONE;
                        } else if (txt.contains("TIMEOUT")) {
                            mOnStopLoadFilamentListener.onResponse(STATE_TIME_OUT_ERROR);
                        }
                    }
                });
            }
        });
    }

    //退出上料
    private void sendM599CancelLoadFilament() {
        CommandInfo commandInfo = new CommandInfo("BEGLDM", "ENDLDM", "M599", true, true);
        mClient.setCommandInfo(commandInfo);
        mClient.sendCommandInfo(TimeOut.MAIN_SEND_M599, new ISocketResponse() {

            @Override
            public void onSocketResponse(final String txt) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Success is matched by substring here, unlike the exact match used for
                        // M108.
                        if (txt.contains("BEGLDMLOADEDENDLDM")) {
                            mOnStopLoadFilamentListener.onResponse(STATE_STOP_SUCCESS);
                            mClient.mLoadFilamentState = STATE_LOAD_FILAMENT_NONE;
                        } else if (txt.contains("TIMEOUT")) {
                            mOnStopLoadFilamentListener.onResponse(STATE_TIME_OUT_ERROR);
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs on the Timer thread and reads the heat text of the instance that started it. Each tick
     * compares the current temperature with the one seen 10 s earlier. For example, 180/210 then
     * 180/210 reports a timeout, and 180/210 then 185/210 passes. A reading such as /210 with an
     * empty current value fails at once.
     */
    class CheckLoadFilamentHeatTask extends TimerTask {

        /**
         * Starts empty, so the first non-empty reading is only recorded.
         */
        private String lastHeat = "";

        @Override
        public void run() {
            // Any exception, including the null heat text before the first reply, is swallowed and
            // the timer keeps running.
            try {
                if (!mLoadFilamentHeat.equals("")) {
                    String[] heat = mLoadFilamentHeat.split("/");
                    if (heat[0].equals("")) {
                        loadFilamentException();
                    } else {
                        if (heat[0].equals(lastHeat)) {
                            loadFilamentException();
                        }
                        lastHeat = heat[0];
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public interface OnStartLoadFilamentListener {
        /**
         * @param state {@link #STATE_HEARTING,#STATE_LOADING,#STATE_SUSPENDING,#STATE_TIME_OUT_ERROR,#STATE_LOAD_FILAMENT_NONE}
         * @param currentTemperature 当前温度，只有在STATE_HEARTING下有效
         * @param targetTemperature  需要达到的温度，只有在STATE_HEARTING下有效
         */
        void onResponse(int state, float currentTemperature, float targetTemperature);
    }

    public interface OnStopLoadFilamentListener{

        /**
         * @param result STATE_STOP_SUCCESS,STATE_TIME_OUT_ERROR
         */
        void onResponse(int result);
    }
    
    public interface OnContinueLoadFilamentListener{

        /**
         * @param result {@link #STATE_DISCONNECT_ERROR,#STATE_SUSPENDING_ERROR,#STATE_PRINTING_ERROR}
         */
        void onResponse(int result);
    }
}
