/*
 * Lookup table joining a book number to its database path below a host.
 */
package com.dordario.eew.util;

/**
 * Path of each book's database file below a download host, indexed by book number 1 to 6.
 */
public class BookUrls {

    /**
     * Entry 0 is a placeholder so that book n reads PATHS[n].
     */
    public static final String[] PATHS = {
            "",
            "/app-4000/Databases/Book1",
            "/app-4000/Databases/Book2",
            "/app-4000/Databases/Book3",
            "/app-4000/Databases/Book4",
            "/app-4000/Databases/Book5",
            "/app-4000/Databases/Book6"
    };
}
