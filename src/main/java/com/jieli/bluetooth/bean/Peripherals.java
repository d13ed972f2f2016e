package com.jieli.bluetooth.bean;

import com.jieli.bluetooth.utils.BluetoothUtil;
import com.jieli.bluetooth.utils.CHexConver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Information about a peripheral device: class type, address, signal strength and name.
 */
public class Peripherals {

    private int classType;//设备类型
    private byte[] addressData;//设备地址
    private int rssi;//信号值
    private String name;//设备名称

    public Peripherals() {
    }

    /**
     * Get device class type.
     * @return device class type.
     */
    public int getClassType() {
        return classType;
    }


    /**
     * The address of the device.
     * @return mac address.
     */
    public String getAddress() {
        return BluetoothUtil.hexDataCovetToAddress(addressData);
    }

    /**
     * Get the bytes of the device address.
     * @return byte data.
     */
    public byte[] getAddressData() {
        return addressData;
    }

    /**
     * Get device signal strength.
     * @return device signal strength.
     */
    public int getRssi() {
        return rssi;
    }

    /**
     * Get device name.
     * @return device name.
     */
    public String getName() {
        return name;
    }

    /**
     * Set device class type.
     * @param classType device class type.
     */
    public void setClassType(int classType) {
        this.classType = classType;
    }

    /**
     * Set device address.
     * @param addressData the byte array of device address (6 bytes).
     */
    public void setAddressData(byte[] addressData) {
        this.addressData = addressData;
    }

    /**
     * Set device signal strength.
     * @param rssi device signal strength.
     */
    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /**
     * Set device name.
     * @param name device name, may be null.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get byte data of this object.
     * @return byte data.
     */
    public byte[] toData() {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        try {
            bOut.write(CHexConver.intToBigBytes(classType));
            //address
            if(addressData == null || addressData.length != 6){
                // A missing or non-6-byte address becomes six zero bytes, so the fields after it
                // stay at fixed offsets.
                bOut.write(new byte[6]);
            }else {
                bOut.write(addressData);
            }
            //rssi
            bOut.write(rssi);
            //name
            int nameLen = name == null ? 0 : name.getBytes().length;
            // Like rssi above, this is one byte holding only the low 8 bits: rssi -60 becomes
            // 0xC4, and a 300-byte name writes 44 before all 300 bytes.
            bOut.write(nameLen);
            if (nameLen > 0){
                // Uses the platform default charset; the length counts bytes, so multibyte names
                // give more than name.length().
                bOut.write(name.getBytes());
            }
        } catch (IOException e) {
            // ByteArrayOutputStream does not throw here; the catch only meets the IOException
            // declared by write(byte[]).
            e.printStackTrace();
        }
        return bOut.toByteArray();
    }


    @Override
    public boolean equals(Object obj) {
        if(obj instanceof Peripherals){
            // Equality depends only on the formatted address, not on name, rssi or class type.
            return getAddress().equals(((Peripherals) obj).getAddress());
        }
        // For any other type this is identity equality, so it returns false.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        String address = getAddress();
        return address == null ? 0 : address.hashCode();
    }

    @Override
    public String toString() {
        return "Peripherals{" +
                "classType=" + classType +
                ", addressData=" + getAddress() +
                ", rssi=" + rssi +
                ", name='" + name + '\'' +
                '}';
    }
}
