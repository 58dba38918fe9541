/*
 * Common abstract base for the file comparators in this package.
 */
package com.dordario.eew.view.settings.backup;

import java.io.File;
import java.util.Comparator;

abstract class BaseFileComparator implements Comparator<File> {

}
