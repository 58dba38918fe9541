/*
 * Input filter that returns only the letters and digits of the inserted text, e.g. typing "a-b"
 * inserts "ab". Character.isLetterOrDigit also accepts non-Latin letters and digits.
 */
package com.dordario.eew.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets only letters and digits through; every other typed or pasted character is dropped.
 */
public class AlphanumericInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (Character.isLetterOrDigit(c))
                kept.append(c);
        }
        // null keeps the source unchanged
        return kept.length() == end - start ? null : kept;
    }
}
