/*
 * Holds one command entry as plain mutable state: a start and an end position kept as strings, the
 * command text to send, an optional single reply, and two flags. Both constructors fill the shared
 * fields. The first also sets the end-check flag and the second a file name. Anything a
 * constructor skips keeps its Java default until a setter runs.
 */
package com.elnodex.minitoy.bean;

public class CommandInfo {
    /**
     * Positions are stored as strings, not numbers, so any numeric parsing happens outside this
     * class.
     */
    private String startIndex;//开始位置
    private String endIndex;//结束位置
    private String sendCommand;//下发命令
    /**
     * No constructor sets this, so it stays null until setRespondCommand is called.
     */
    private String respondCommand;//单一回复命令
    private boolean isCommand;//是否是命令
    private boolean isCheckEnd;//是否检查end标志
    private String fileName;



    public String getFileName() {
        return fileName;
    }


    //存储指令
    public CommandInfo(String startIndex, String endIndex, String sendCommand, boolean isCommand, boolean isCheckEnd) {
        super();
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.sendCommand = sendCommand;
        this.isCommand = isCommand;
        this.isCheckEnd = isCheckEnd;
    }

    //存储文件名
    public CommandInfo(String startIndex, String endIndex, String sendCommand, boolean isCommand,String fileName) {
        super();
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.sendCommand = sendCommand;
        this.isCommand = isCommand;
        this.fileName = fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * 是否检查end位置的字节标识符
     */
    public boolean isCheckEnd() {
        return isCheckEnd;
    }

    /**
     * 是否检查end位置
     */
    public void setCheckEnd(boolean isCheckEnd) {
        this.isCheckEnd = isCheckEnd;
    }

    public String getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(String startIndex) {
        this.startIndex = startIndex;
    }

    public String getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(String endIndex) {
        this.endIndex = endIndex;
    }

    public String getSendCommand() {
        return sendCommand;
    }

    public void setSendCommand(String sendCommand) {
        this.sendCommand = sendCommand;
    }

    public String getRespondCommand() {
        return respondCommand;
    }

    public void setRespondCommand(String respondCommand) {
        this.respondCommand = respondCommand;
    }

    public boolean isCommand() {
        return isCommand;
    }

    public void setCommand(boolean isCommand) {
        this.isCommand = isCommand;
    }
}
