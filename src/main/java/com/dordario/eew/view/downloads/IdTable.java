package com.dordario.eew.view.downloads;

/**
 * Holds the per-book done counts, block counts and statuses exactly as passed in. They are shared
 * with the caller, not copied.
 */
class IdTable {
    private int[] doneCounts;
    private int[] blockCounts;
    private int[] statuses;

    IdTable (int[] doneCounts, int[] blockCounts, int[] statuses) {
        this.doneCounts = doneCounts;
        this.blockCounts = blockCounts;
        this.statuses = statuses;
    }
    int[] getDoneCounts() { return doneCounts; }
    int[] getBlockCounts() { return blockCounts; }
    int[] getStatuses() { return statuses; }
}
