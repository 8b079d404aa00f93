/*
 * Callback implemented by the Python side to receive messages pushed from Java.
 */
package com.teltalio.py4j;

public interface INotification {
    String onMessage(String cmd, String data);
}
