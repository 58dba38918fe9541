package com.dordario.eew.view.downloads;

/**
 * Holds the three arrays exactly as passed in. They are shared with the caller, not copied.
 */
class IdTable {
    private int[] first;
    private int[] second;
    private int[] third;

    IdTable (int[] first, int[] second, int[] third) {
        this.first = first;
        this.second  = second;
        this.third= third;
    }
    int[] getFirst() { return first; }
    int[] getSecond() { return second; }
    int[] getThird() { return third; }
}
