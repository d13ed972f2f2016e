/*
 * Holds one voice-input setting as a mutable bean: a transport code, a function code, optional
 * extra bytes and a file path. Each is set and read through plain accessors with no range checks.
 */
package com.jieli.bluetooth.bean;

import java.util.Arrays;

/**
 * Describes how voice data is input ({@link InputWay#WAY_SC0_INPUT} or {@link InputWay#WAY_SPEEX_INPUT})
 * and for which function it is used.
 */
public class InputWay {
    public static final int WAY_SC0_INPUT = 0; //数据传输为SCO
    public static final int WAY_SPEEX_INPUT = 1; //数据传输为SPEEX

    /**
     * Function codes go in funCode and share values with the transport codes above, so 0 means SCO
     * in inputWay but voice chat in funCode.
     */
    public static final int FUN_VOICE_CHAT = 0;
    public static final int FUN_VOICE_STREAM = 1;

    /**
     * A new instance starts with 0 here and in funCode, so by default it means SCO input for voice
     * chat.
     */
    private int inputWay;
    private int funCode;
    private byte[] extendData;
    private String filePath;

    public InputWay() {
    }

    public int getInputWay() {
        return inputWay;
    }

    public int getFunCode() {
        return funCode;
    }

    public byte[] getExtendData() {
        return extendData;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setInputWay(int inputWay) {
        this.inputWay = inputWay;
    }

    public void setFunCode(int funCode) {
        this.funCode = funCode;
    }

    /**
     * Keeps the caller's array itself, so later changes to that array show through getExtendData
     * and toString.
     */
    public void setExtendData(byte[] extendData) {
        this.extendData = extendData;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public String toString() {
        return "InputWay{" +
                "inputWay=" + inputWay +
                ", funCode=" + funCode +
                ", extendData=" + Arrays.toString(extendData) +
                ", filePath='" + filePath + '\'' +
                '}';
    }
}
