package com.dordario.eew.libraries.letterdrawable;

/**
 * Stand-in for the app's letter-tile colour generator (kept under the app's package in the first
 * commit): the same key always gets the same colour of a fixed palette.
 */
public class LetterColors {

    /** Eight mid-tone colours, each dark enough for a white letter. */
    public static final LetterColors DEFAULT = new LetterColors(new int[]{
            0xffc62828, 0xffad1457, 0xff6a1b9a, 0xff283593, 0xff00695c, 0xff2e7d32,
            0xffef6c00, 0xff4e342e});

    private final int[] colors;

    private LetterColors(int[] colors) {
        this.colors = colors;
    }

    public int getColor(Object key) {
        return colors[(key.hashCode() & 0x7fffffff) % colors.length];
    }
}
