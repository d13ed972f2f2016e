// Stand-in for the vendor Bluetooth connection library (com.jieli.bluetooth_connect), served by no
// registry. Only the members the project calls.
package com.jieli.bluetooth_connect.bean;

/** An error of the connection library, handed to its listeners as it is. */
public class ErrorInfo {
}
