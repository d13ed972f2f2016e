// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.bean.command.translation;

import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.bean.translation.TranslationMode;

public class TranslationModeCmd extends CommandBase {
    private TranslationModeCmd(TranslationMode mode) {
        super(0x34, "TranslationModeCmd");
        this.param = mode;
    }

    public static TranslationModeCmd buildSetModeCmd(TranslationMode mode) {
        return new TranslationModeCmd(mode);
    }

    public TranslationMode getMode() { return (TranslationMode) param; }
}
