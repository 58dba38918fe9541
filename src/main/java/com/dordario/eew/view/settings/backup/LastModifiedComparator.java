/*
 * Orders files by their last-modified time. ASCENDING compares the timestamps directly, and
 * DESCENDING wraps that same instance in a ReverseComparator that swaps the arguments.
 */
package com.dordario.eew.view.settings.backup;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;

public class LastModifiedComparator extends BaseFileComparator implements Serializable {

    /**
     * ascending
     */
    public static final Comparator<File> ASCENDING = new LastModifiedComparator();
    /**
     * descending
     */
    public static final Comparator<File> DESCENDING = new ReverseComparator(ASCENDING);

    public int compare(final File file1, final File file2) {
        // The long difference is reduced to its sign instead of being cast to int, because a cast
        // could overflow or flip sign for timestamps far apart. Files with equal times compare as
        // 0.
        long result = file1.lastModified() - file2.lastModified();
        if (result < 0) {
            return -1;
        } else if (result > 0) {
            return 1;
        } else {
            return 0;
        }
    }

    static class ReverseComparator extends BaseFileComparator implements Serializable {

        private final Comparator<File> delegate;

        public ReverseComparator(final Comparator<File> delegate) {
            // A null delegate is rejected when the comparator is built, so compare can always call
            // it.
            if (delegate == null) {
                throw new IllegalArgumentException("Delegate comparator is missing");
            }
            this.delegate = delegate;
        }

        public int compare(final File file1, final File file2) {
            // reverse the order of the given files
            return delegate.compare(file2, file1);
        }

    }

}
