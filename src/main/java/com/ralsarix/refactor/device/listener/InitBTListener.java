package com.ralsarix.refactor.device.listener;

/**
 * Handed to the Bluetooth set-up.
 */
public interface InitBTListener {
}
