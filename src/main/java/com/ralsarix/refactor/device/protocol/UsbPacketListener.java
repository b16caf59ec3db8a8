/*
 * Callback interface that receives a packet as ints together with a cursor index.
 */
package com.ralsarix.refactor.device.protocol;

public interface UsbPacketListener {
    void didRecieve(int[] packet, int cursor);
}
