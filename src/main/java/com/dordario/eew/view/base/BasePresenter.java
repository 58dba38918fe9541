package com.dordario.eew.view.base;

/**
 * Presenter contract; the view calls start when it starts and stop when it stops.
 */
public interface BasePresenter {
    void start();

    void stop();
}
