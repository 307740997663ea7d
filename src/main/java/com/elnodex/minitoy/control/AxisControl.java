/*
 * Jogs the printer's X, Y and Z axes and starts homing by sending G-code through the Client from
 * getInstance. Each public call first goes through responseListener. That check reports one error
 * code to the caller's listener and stops the call unless the client is on line and neither
 * printing nor paused. Moves go through sendTheStep, which drops calls that come too close
 * together. resetAxis sends G27 and tracks from the replies whether homing is under way.
 */
package com.elnodex.minitoy.control;

import android.app.Activity;

import com.elnodex.minitoy.bean.CommandInfo;
import com.elnodex.minitoy.golbals.TimeOut;
import com.elnodex.minitoy.sockets.Client;
import com.elnodex.minitoy.sockets.interfaces.ISocketResponse;

public class AxisControl {
    /**
     * Error codes passed to OnOperationListener.onOperationError; LoadFilament uses the same three
     * values.
     */
    public static final int STATE_DISCONNECT_ERROR = 52;
    public static final int STATE_SUSPENDING_ERROR = 51;
    public static final int STATE_PRINTING_ERROR = 50;

    private Client mClient;
    /**
     * Set from G27 replies and cleared by every move call, so after a move resetAxis sends G27
     * again even while a home was last reported as running.
     */
    private boolean isHoming = false;
    /**
     * Step size as text, written by each move call just before sendTheStep builds the G1 line from
     * it.
     */
    private String minStep = "1";
    private Activity mActivity;

    /**
     * Time of the last move request in milliseconds, whether it was sent or dropped; it starts at
     * 0, so the first move always passes the 500 ms check.
     */
    private long currentTime = 0;

    public AxisControl(Activity activity) {
        mActivity = activity;

        if (mClient == null) {
            mClient = Client.getInstance(mActivity);
        }
    }

    public void moveXAxisPositive(int step, OnOperationListener onOperationListener) {
        if (responseListener(onOperationListener)){
            return;
        }
        isHoming = false;
        minStep = String.valueOf(step);
        sendTheStep("X");
    }

    public void moveXAxisNegative(int step, OnOperationListener onOperationListener) {
        if (responseListener(onOperationListener)) {
            return;
        }
        isHoming = false;
        minStep = String.valueOf(step);
        sendTheStep("X-");
    }

    public void moveYAxisPositive(int step, OnOperationListener onOperationListener) {
        if (responseListener(onOperationListener)) {
            return;
        }
        isHoming = false;
        minStep = String.valueOf(step);
        sendTheStep("Y");
    }

    public void moveYAxisNegative(int step, OnOperationListener onOperationListener) {
        if (responseListener(onOperationListener)) {
            return;
        }
        isHoming = false;
        minStep = String.valueOf(step);
        sendTheStep("Y-");
    }

    public void moveZAxisPositive(int step, OnOperationListener onOperationListener) {
        if (responseListener(onOperationListener)) {
            return;
        }
        isHoming = false;
        minStep = String.valueOf(step);
        sendTheStep("Z+");
    }

    public void moveZAxisNegative(int step, OnOperationListener onOperationListener) {
        if (responseListener(onOperationListener)) {
            return;
        }
        isHoming = false;
        minStep = String.valueOf(step);
        sendTheStep("Z-");
    }

    public void resetAxis(OnOperationListener onOperationListener){

        if (responseListener(onOperationListener)) {
            return;
        }

        // While the last G27 reply said HOMING, further home requests are ignored without telling
        // the listener.
        if (isHoming){
            return;
        }

        CommandInfo commandInfo = new CommandInfo("BEGHOM", "ENDHOM", "G27", true, false);
        mClient.setCommandInfo(commandInfo);
        // Replies are matched by substring: one holding HOMING marks homing as running, one
        // holding HOMED marks it done, and any other reply leaves the flag unchanged.
        mClient.sendCommandInfo(TimeOut.SETTING_SEND_G27, new ISocketResponse() {

            @Override
            public void onSocketResponse(final String txt) {
                if (txt.contains("BEGHOMHOMINGENDHOM")) {
                    isHoming = true;
                } else if (txt.contains("BEGHOMHOMEDENDHOM")) {
                    isHoming = false;
                }
            }
        });
    }

    private void sendTheStep(final String axisCmd) {

        // Calls under 500 ms after the previous call are dropped, and the stamp still moves
        // forward, so a burst keeps being dropped: calls at 0, 400 and 800 ms send only the first,
        // since 800 - 400 = 400 < 500.
        if (System.currentTimeMillis() - currentTime < 500) {
            currentTime = System.currentTimeMillis();
            return;
        }

        currentTime = System.currentTimeMillis();

        // The move is wrapped in G91 and G90 so it is relative to the current position and
        // absolute mode is restored afterwards; a step of 10 on X gives G91, G1 X10 F2000, G90
        // joined by CRLF.
        CommandInfo commandInfo;

        if (axisCmd.equals("E")) {
            commandInfo = new CommandInfo("", "", "G91\r\nG1 " + axisCmd + minStep + " F100\r\nG90", true, false);
        } else {
            commandInfo = new CommandInfo("", "", "G91\r\nG1 " + axisCmd + minStep + " F2000\r\nG90", true, false);
        }
        mClient.setCommandInfo(commandInfo);
        // The reply is ignored and recProcessDone is called right after sending, without waiting
        // for an answer.
        mClient.sendCommandInfo(TimeOut.SETTING_SEND_G91, new ISocketResponse() {

            @Override
            public void onSocketResponse(final String txt) {

            }
        });
        mClient.recProcessDone();
    }

    /**
     * @return 若不可以操作返回true；反之返回false
     */
    private boolean responseListener(OnOperationListener onOperationListener) {
        // Checks run in this order, so only the first failing one is reported. Any state other
        // than STATE_ON_LINE counts as disconnected.
        if (mClient.mThreePointsState != Client.STATE_ON_LINE) {
            onOperationListener.onOperationError(STATE_DISCONNECT_ERROR);
            return true;
        }

        if(mClient.mIsPrinting){
            onOperationListener.onOperationError(STATE_PRINTING_ERROR);
            return true;
        }

        if(mClient.mIsPauseing){
            onOperationListener.onOperationError(STATE_SUSPENDING_ERROR);
            return true;
        }
        return false;
    }

    public interface OnOperationListener{

        /**
         * @param state {@link #STATE_DISCONNECT_ERROR,#STATE_SUSPENDING_ERROR,#STATE_PRINTING_ERROR}
         */
        void onOperationError(int state);
    }
}
