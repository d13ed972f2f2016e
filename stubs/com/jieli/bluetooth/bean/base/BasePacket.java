// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.bean.base;

/** One RCSP frame: type (1 = command from the device, 0 = reply), whether a reply is wanted, opcode, sn, payload. */
public class BasePacket {
    private int type;
    private int hasResponse;
    private int opCode;
    private int opCodeSn;
    private byte[] paramData = new byte[0];

    public int getType() { return type; }
    public BasePacket setType(int type) { this.type = type; return this; }
    public int getHasResponse() { return hasResponse; }
    public BasePacket setHasResponse(int hasResponse) { this.hasResponse = hasResponse; return this; }
    public int getOpCode() { return opCode; }
    public BasePacket setOpCode(int opCode) { this.opCode = opCode; return this; }
    public int getOpCodeSn() { return opCodeSn; }
    public BasePacket setOpCodeSn(int opCodeSn) { this.opCodeSn = opCodeSn; return this; }
    public byte[] getParamData() { return paramData; }
    public BasePacket setParamData(byte[] paramData) { this.paramData = paramData == null ? new byte[0] : paramData; return this; }

    @Override
    public String toString() {
        return "BasePacket{type=" + type + ", opCode=" + opCode + ", sn=" + opCodeSn + ", hasResponse=" + hasResponse + ", length=" + paramData.length + "}";
    }
}
