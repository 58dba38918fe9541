/*
 * Single-method listener through which NetworkClient hands each answer back.
 */
package com.dordario.eew.network;

/**
 * Receives a server answer on the main thread; null when there is none.
 */
public interface ResponseCallback<T> {
    void onResponse(T response);
}
