package com.dordario.eew.view.base;

/**
 * Single-method view callback receiving one value of type T.
 */
public interface BaseView<T> {
    void onValue(T param);
}
