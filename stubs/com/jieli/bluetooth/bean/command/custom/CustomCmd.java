// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.bean.command.custom;

import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.bean.parameter.CustomParam;
import com.jieli.bluetooth.bean.response.CustomResponse;

/** A custom (vendor-defined) command carrying raw bytes; the device's reply lands in the response. */
public class CustomCmd extends CommandBase {
    private CustomResponse response;

    public CustomCmd(CustomParam param) {
        super(0xFF, "CustomCmd");
        this.param = param;
    }

    @Override
    public CustomParam getParam() { return (CustomParam) param; }

    public CustomResponse getResponse() { return response; }

    public void setResponse(CustomResponse response) { this.response = response; }
}
