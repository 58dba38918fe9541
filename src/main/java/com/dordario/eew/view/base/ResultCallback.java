/*
 * One-method callback that hands back a single result of type T.
 */
package com.dordario.eew.view.base;

public interface ResultCallback<T> {
    void onResult(T param);
}
