// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.bean.base;

/** An RCSP command: id, parameter, and the status the device answered with. */
public class CommandBase {
    private final int id;
    private final String name;
    private int type;
    private int status;
    protected Object param;

    public CommandBase(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() { return id; }
    public int getType() { return type; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public Object getParam() { return param; }

    @Override
    public String toString() {
        return name + "{id=" + id + ", status=" + status + ", param=" + param + "}";
    }

    private int opCodeSn;
    private boolean responseCmd;

    public int getOpCodeSn() { return opCodeSn; }
    public void setOpCodeSn(int opCodeSn) { this.opCodeSn = opCodeSn; }
    public boolean isResponseCmd() { return responseCmd; }
    public void setResponseCmd(boolean responseCmd) { this.responseCmd = responseCmd; }
    public void setParam(Object param) { this.param = param; }
}
