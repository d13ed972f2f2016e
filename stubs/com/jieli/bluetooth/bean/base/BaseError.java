// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.bean.base;

public class BaseError {
    private final int code;
    private int subCode;
    private String message;
    private int opCode;
    private int sn;

    public BaseError(int code, int subCode) {
        this.code = code;
        this.subCode = subCode;
    }

    public BaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() { return code; }
    public int getSubCode() { return subCode; }
    public String getMessage() { return message; }
    public BaseError setOpCode(int opCode) { this.opCode = opCode; return this; }
    public BaseError setSn(int sn) { this.sn = sn; return this; }

    @Override
    public String toString() {
        return "BaseError{code=" + code + ", subCode=" + subCode + ", opCode=" + opCode + ", message=" + message + "}";
    }

    public BaseError(int subCode) {
        this(0, subCode);
    }
}
