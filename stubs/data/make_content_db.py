#!/usr/bin/env python3
"""Makes src/main/assets/thPL29G, the content database that DatabaseHelper copies and
DatabaseManager opens: book 1 (30 units of 20 words, their word list and 30 readings) in the
column order the screens read by position. The real content can't be had: every text is a
placeholder. Books 2 to 6 come through a purchase; their tables are here, empty.

    python3 stubs/data/make_content_db.py        (from the project folder)
"""
import json
import os
import sqlite3

OUT = os.path.join(os.path.dirname(__file__), "..", "..", "src", "main", "assets", "thPL29G")
TYPES = ["n.", "v.", "adj.", "adv."]
BOOK_COLUMNS = ("_id INTEGER PRIMARY KEY, UnitID INTEGER, WordID INTEGER, Word TEXT, Type TEXT, "
                "Meaning TEXT, Definition TEXT, Example TEXT, ExampleMeaning TEXT, Pronounce TEXT, "
                "DefinitionStart INTEGER, ExampleStart INTEGER, Extras TEXT")


def word(n):
    return "word%03d" % n


def main():
    if os.path.exists(OUT):
        os.remove(OUT)
    db = sqlite3.connect(OUT)
    db.execute("CREATE TABLE android_metadata (locale TEXT)")
    db.execute("INSERT INTO android_metadata VALUES ('en_US')")
    for book in range(1, 7):
        db.execute("CREATE TABLE Book%d (%s)" % (book, BOOK_COLUMNS))
    db.execute("CREATE TABLE word (_id INTEGER PRIMARY KEY, BookID INTEGER, UnitID INTEGER, "
               "WordID INTEGER, Word TEXT)")
    db.execute("CREATE TABLE Readings (_id INTEGER PRIMARY KEY, BookID INTEGER, UnitID INTEGER, "
               "Title TEXT, TitleTranslate TEXT, Reading TEXT, ReadingTranslate TEXT)")
    for unit in range(1, 31):
        for w in range(1, 21):
            n = (unit - 1) * 20 + w
            kind = TYPES[n % 4]
            definition = "Placeholder definition of %s." % word(n)
            extras = [{"Type": kind, "Definition": definition,
                       "Synonyms": [word(n % 600 + 1)], "Antonyms": []}]
            db.execute("INSERT INTO Book1 VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)",
                       (n, unit, w, word(n), kind, "معنی %d" % n, definition,
                        "A placeholder example with %s." % word(n), "ترجمه مثال %d" % n,
                        "wurd %d" % n, 1000, 2000, json.dumps(extras)))
            db.execute("INSERT INTO word VALUES (?,?,?,?,?)", (n, 1, unit, w, word(n)))
        lines = ["Line %d of the placeholder reading of unit %d: %s." % (
            k + 1, unit, ", ".join(word((unit - 1) * 20 + k * 5 + i) for i in range(1, 6)))
            for k in range(4)]
        translations = ["ترجمه خط %d" % (k + 1) for k in range(4)]
        db.execute("INSERT INTO Readings VALUES (?,?,?,?,?,?,?)",
                   (unit, 1, unit, "Reading %d" % unit, "خواندن %d" % unit,
                    "\n".join(lines), "\n".join(translations)))
    db.execute("PRAGMA user_version = 1")
    db.commit()
    db.execute("VACUUM")
    db.close()


if __name__ == "__main__":
    main()
