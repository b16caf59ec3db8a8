package com.ralsarix.bt;

/**
 * JNI binding of the native USB library; its native side is outside code.
 */
public class Libusb {
    public native int init(Object context);
}
