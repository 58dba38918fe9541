/*
 * Stores learning records in the SQLite file cards_db at schema version 3, with one card row and
 * one stats row per word and book, plus user edits of words and of unit reading texts. Callers get
 * one shared helper through getInstance or reopenInstance, and each method gets its connection
 * from getDatabase and caches it in the database field. Most saves first look for a row by its key
 * and then insert or update it. A book value of 0 means every book in queries and deletes.
 * importDatabase attaches another database file and copies its rows in.
 */
package com.dordario.eew.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import app.logging.AppLogger;

import com.dordario.eew.scheduling.LearningData;
import com.dordario.eew.util.AppPreferences;
import com.dordario.eew.view.unit.EditedWord;
import com.dordario.eew.view.unit.ReadingModel;

import java.util.ArrayList;
import java.util.List;

public class BookDatabase extends SQLiteOpenHelper {

    public static final String CARD_TABLE = "card_table";
    /**
     * Order matters: cursorToCard reads columns by position in this order, and the select * in
     * queryDueCards relies on onCreate creating the columns in the same order.
     */
    public static final String[] CARD_COLUMNS = {
        "id", "word_id", "book_id", "grade", "easiness",
        "acqReps", "retReps", "lapses", "acqRepsSinceLapse",
        "retRepsSinceLapse", "lastLearnDate", "nextLearnDate", "learned"
    };
    private static final String WORD_ID_COLUMN = CARD_COLUMNS[1];
    public static final String STATS_TABLE = "card_stats_table";
    /**
     * The grade column sits at index 5, and countGradesInUnit reads it with getInt(5), so
     * inserting a column before it changes that read.
     */
    public static final String[] STATS_COLUMNS = {
        "card_id", "word_id", "unit_id", "book_id", "status", "grade"
    };
    /**
     * Returned by getIntColumn when not exactly one row matches.
     */
    public static final int NOT_FOUND = -1;
    /**
     * Same table name as STATS_TABLE. Writes and deletes use this constant while most reads use
     * STATS_TABLE, so the two must stay equal.
     */
    private static final String CARD_STATS_TABLE = "card_stats_table";
    private static final String CARD_STATS_TITLE_INDEX = "card_title_index";
    private static final String EDITED_CARD_TABLE = "edited_cards_table";
    /**
     * getEditedCard reads indexes 2 to 6 of this array by position, so the order must match the
     * table.
     */
    private static final String[] EDITED_CARD_COLUMNS = new String[]{
            "_id", "WordID", "Type", "Meaning", "PersianExample", "Pronounce", "Note"
    };
    private static final String EDITED_READING_TABLE = "edited_reading";
    private static final String[] EDITED_READING_COLUMNS = new String[]{
            "_id", "BookID", "UnitID", "Title", "Reading"
    };
    /**
     * Shared helper. It is cleared by close() so that the next getInstance builds a new one.
     */
    private static BookDatabase instance;
    /**
     * Cached connection. Almost every method reassigns it from getDatabase before use.
     */
    private SQLiteDatabase database;

    public BookDatabase(Context context) {
        // Version 3 is the current schema; onUpgrade handles files created at versions 1 and 2.
        super(context, context.getDatabasePath("cards_db").toString(), null, 3);
    }

    public static BookDatabase getInstance(Context context) {
        if (instance == null) {
            // Built lazily on the first call. Later calls return the same helper until close()
            // runs.
            instance = reopenInstance(context);
        }
        return instance;
    }

    public static BookDatabase reopenInstance(Context context) {
        if (instance != null) instance.close();
        instance = null;
        // The application context is used so the shared helper does not hold on to a shorter-lived
        // context.
        instance = new BookDatabase(context.getApplicationContext());
        // Opening once here makes onCreate or onUpgrade run now rather than on the first query.
        instance.getReadableDatabase();
        return instance;
    }

    @Override
    public synchronized void close() {
        instance = null;
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase sdb) {
        String createIndexStatement =
                "CREATE INDEX " + CARD_STATS_TITLE_INDEX
                        + " ON " + CARD_TABLE
                        + " ( " + WORD_ID_COLUMN + " )";

        // easiness defaults to 2.5 and learned to 0. The two REAL date columns hold millisecond
        // epoch values from toContentValues.
        sdb.execSQL("CREATE TABLE " + CARD_TABLE + " ( " +
                CARD_COLUMNS[0] + " INTEGER PRIMARY KEY ASC, " +
                CARD_COLUMNS[1] + " INTEGER, " +
                CARD_COLUMNS[2] + " INTEGER, " +
                CARD_COLUMNS[3] + " INTEGER, " +
                CARD_COLUMNS[4] + " FLOAT DEFAULT 2.5, " +
                CARD_COLUMNS[5] + " INTEGER, " +
                CARD_COLUMNS[6] + " INTEGER, " +
                CARD_COLUMNS[7] + " INTEGER, " +
                CARD_COLUMNS[8] + " INTEGER, " +
                CARD_COLUMNS[9] + " INTEGER, " +
                CARD_COLUMNS[10] + " REAL, " + // timestamps
                CARD_COLUMNS[11] + " REAL, " +
                CARD_COLUMNS[12] + " INTEGER DEFAULT 0 " +
                ");");

        sdb.execSQL("CREATE TABLE " + CARD_STATS_TABLE + " ( " +
                STATS_COLUMNS[0] + " INTEGER PRIMARY KEY ASC, " +
                STATS_COLUMNS[1] + " INTEGER, " +
                STATS_COLUMNS[2] + " INTEGER, " +
                STATS_COLUMNS[3] + " INTEGER, " +
                STATS_COLUMNS[4] + " INTEGER, " +
                STATS_COLUMNS[5] + " INTEGER DEFAULT 0 " +
                ");");

        sdb.execSQL("CREATE TABLE " + EDITED_CARD_TABLE + " ( " +
                EDITED_CARD_COLUMNS[0] + " INTEGER PRIMARY KEY ASC, " +
                EDITED_CARD_COLUMNS[1] + " INTEGER, " +
                EDITED_CARD_COLUMNS[2] + " VARCHAR(8), " +
                EDITED_CARD_COLUMNS[3] + " VARCHAR(128), " +
                EDITED_CARD_COLUMNS[4] + " VARCHAR(256), " +
                EDITED_CARD_COLUMNS[5] + " TEXT(20), " +
                EDITED_CARD_COLUMNS[6] + " TEXT " +
                ");");

        sdb.execSQL("CREATE TABLE " + EDITED_READING_TABLE + " ( " +
                EDITED_READING_COLUMNS[0] + " INTEGER PRIMARY KEY ASC, " +
                EDITED_READING_COLUMNS[1] + " INTEGER, " +
                EDITED_READING_COLUMNS[2] + " INTEGER, " +
                EDITED_READING_COLUMNS[3] + " VARCHAR(64), " +
                EDITED_READING_COLUMNS[4] + " TEXT " +
                ");");

        // Runs last because the index is on the card table, which must already exist.
        sdb.execSQL(createIndexStatement);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sdb, int oldVersion, int newVersion) {
        // Each case creates only the tables its version lacks, and version 1 lacks both edit
        // tables. The definitions repeat onCreate's and must be kept identical to it.
        switch (oldVersion) {
            case 1:
                sdb.execSQL("CREATE TABLE " + EDITED_CARD_TABLE + " ( " +
                        EDITED_CARD_COLUMNS[0] + " INTEGER PRIMARY KEY ASC, " +
                        EDITED_CARD_COLUMNS[1] + " INTEGER, " +
                        EDITED_CARD_COLUMNS[2] + " VARCHAR(8), " +
                        EDITED_CARD_COLUMNS[3] + " VARCHAR(128), " +
                        EDITED_CARD_COLUMNS[4] + " VARCHAR(256), " +
                        EDITED_CARD_COLUMNS[5] + " TEXT(20), " +
                        EDITED_CARD_COLUMNS[6] + " TEXT " +
                        ");");

                sdb.execSQL("CREATE TABLE " + EDITED_READING_TABLE + " ( " +
                        EDITED_READING_COLUMNS[0] + " INTEGER PRIMARY KEY ASC, " +
                        EDITED_READING_COLUMNS[1] + " INTEGER, " +
                        EDITED_READING_COLUMNS[2] + " INTEGER, " +
                        EDITED_READING_COLUMNS[3] + " VARCHAR(64), " +
                        EDITED_READING_COLUMNS[4] + " TEXT " +
                        ");");
                break;
            case 2:
                sdb.execSQL("CREATE TABLE " + EDITED_READING_TABLE + " ( " +
                        EDITED_READING_COLUMNS[0] + " INTEGER PRIMARY KEY ASC, " +
                        EDITED_READING_COLUMNS[1] + " INTEGER, " +
                        EDITED_READING_COLUMNS[2] + " INTEGER, " +
                        EDITED_READING_COLUMNS[3] + " VARCHAR(64), " +
                        EDITED_READING_COLUMNS[4] + " TEXT " +
                        ");");
                break;
        }
    }

    /**
     * Returns the cached database reference. If it is closed it is opened
     * in the requested mode; if read-write mode is requested but it is
     * open read-only, it is reopened as writable.
     *
     * @param rw if true the database will be returned in read-write mode,
     *           otherwise it may be returned in either mode.
     * @return a reference to the database.
     */
    private SQLiteDatabase getDatabase(boolean rw) {
        if (database == null || !database.isOpen()) {
            database = rw ? getWritableDatabase() : getReadableDatabase();
        } else if (rw && database.isReadOnly()) {
            database = getWritableDatabase();
        }
        return database;
    }

    /**
     * The id column is left out, so an insert gets a new rowid and an update keeps the existing
     * one. Dates are stored as Date.getTime() milliseconds.
     */
    private static ContentValues toContentValues(LearningData card) {
        ContentValues values = new ContentValues();

        values.put(CARD_COLUMNS[1], card.getWordId());
        values.put(CARD_COLUMNS[2], card.getBookId());
        values.put(CARD_COLUMNS[3], card.getGrade());
        values.put(CARD_COLUMNS[4], card.getEasiness());
        values.put(CARD_COLUMNS[5], card.getAcqReps());
        values.put(CARD_COLUMNS[6], card.getRetReps());
        values.put(CARD_COLUMNS[7], card.getLapses());
        values.put(CARD_COLUMNS[8], card.getAcqRepsSinceLapse());
        values.put(CARD_COLUMNS[9], card.getRetRepsSinceLapse());
        values.put(CARD_COLUMNS[10], card.getLastLearnDate().getTime());
        values.put(CARD_COLUMNS[11], card.getNextLearnDate().getTime());
        values.put(CARD_COLUMNS[12], card.getStatus());

        return values;
    }

    /**
     * Reads strictly by position, so the cursor must list the columns in CARD_COLUMNS order. For
     * example, index 11 becomes nextLearnDate and index 12 becomes status.
     */
    private static LearningData cursorToCard(Cursor cursor) {
        int position = 0;
        Long id = cursor.getLong(position++);

        Integer word_id = cursor.getInt(position++);
        Integer book_id = cursor.getInt(position++);

        LearningData card = new LearningData(word_id, book_id);
        card.setId(id);
        card.setGrade(cursor.getInt(position++));
        card.setEasiness(cursor.getFloat(position++));
        card.setAcqReps(cursor.getInt(position++));
        card.setRetReps(cursor.getInt(position++));
        card.setLapses(cursor.getInt(position++));
        card.setAcqRepsSinceLapse(cursor.getInt(position++));
        card.setRetRepsSinceLapse(cursor.getInt(position++));
        card.setLastLearnDate(cursor.getLong(position++));
        card.setNextLearnDate(cursor.getLong(position++));
        card.setStatus(cursor.getInt(position));
        return card;
    }

    /**
     * Returns null, not an empty list, when there are no rows. The cursor is left open for the
     * caller to close.
     */
    public static List<LearningData> cursorToCards(Cursor cursor) {
        if (cursor.getCount() > 0) {
            List<LearningData> cards = new ArrayList<>();
            cursor.moveToFirst();
            do {
                LearningData card = cursorToCard(cursor);
                cards.add(card);
            } while (cursor.moveToNext());
            return cards;
        } else {
            return null;
        }
    }

    /**
     * Book 0 returns every stats row; any other value filters on book_id.
     */
    public Cursor queryStatsByBook(int book)
    {
        database = getDatabase(false);
        if (book == 0) {
            return database.query(STATS_TABLE, STATS_COLUMNS,
                    null, null, null, null, null, null);
        } else {
            String[] selectionArgs = { String.valueOf(book) };
            return database.query(STATS_TABLE, STATS_COLUMNS,
                    STATS_COLUMNS[3] + " = ?", selectionArgs, null, null, null, null);
        }
    }

    public Cursor queryDueCards(Context context) {
        // Uses getReadableDatabase and a local variable directly, so the cached database field is
        // left untouched here.
        SQLiteDatabase database = getReadableDatabase();
        int todayBook = new AppPreferences(context.getApplicationContext()).getTodayBook();
        // A book of 0 selects all books. Any other value is used as the book_id filter.
        if (todayBook == 0) {
            // A card is due when nextLearnDate is at or before now. strftime('%s','now') gives
            // epoch seconds, and multiplying by 1000 puts it in the same milliseconds the column
            // holds. Only rows with learned = 0 qualify, and the order is shuffled.
            return database.rawQuery("select * from " + CARD_TABLE + " where " +
                    CARD_COLUMNS[11] + " <= strftime('%s','now')*1000 AND " +
                    CARD_COLUMNS[12] + " = 0 order by random()", null);
        } else {
            return database.query(CARD_TABLE, CARD_COLUMNS, CARD_COLUMNS[11] +
                    " <= strftime('%s','now')*1000 AND " +
                    CARD_COLUMNS[12] + " = 0 AND " + CARD_COLUMNS[2] + " = ?",
                    new String[]{ String.valueOf(todayBook) }, null, null, "random()");
        }
    }

    /**
     * Returns null when no row matches, or when more than one does.
     */
    public LearningData getCard(int word_id, int book_id) {
        database = getDatabase(false);
        String[] selectionArgs = { String.valueOf(word_id), String.valueOf(book_id) };
        Cursor cursor = database.query(CARD_TABLE, CARD_COLUMNS,
                CARD_COLUMNS[1] + " = ? AND " + CARD_COLUMNS[2] + " = ?", selectionArgs, null, null, null);
        if (cursor.getCount() == 1) {
            cursor.moveToFirst();
            LearningData card = cursorToCard(cursor);
            cursor.close();
            return card;
        } else {
            cursor.close();
            return null;
        }
    }

    /**
     * Upsert keyed by word_id and book_id, not by the card's id. On insert it returns the new
     * rowid and also stores it in the card; on update it returns null.
     */
    public Long saveCard(LearningData card) {
            database = getDatabase(true);

        final ContentValues values = toContentValues(card);
        if (!cardExists(card)) {
            Long newId = database.insertOrThrow(CARD_TABLE, null, values);
            card.setId( newId);
            return newId;

        } else {
            // All columns but id are overwritten with the card's current values.
            String[] selectionArgs = { String.valueOf(card.getWordId()), String.valueOf(card.getBookId()) };
            database.update(CARD_TABLE, values, CARD_COLUMNS[1] + " = ? AND " + CARD_COLUMNS[2] + " = ?", selectionArgs);
            return null;
        }
    }

    /**
     * Only exactly one matching row counts as existing. With duplicate rows this reports false,
     * and saveCard then inserts another row.
     */
    private boolean cardExists(LearningData card) {
        database = getDatabase(false);
        String[] selection = { String.valueOf(card.getWordId()), String.valueOf(card.getBookId()) };
        Cursor cursor = database.query(CARD_TABLE, CARD_COLUMNS,
                CARD_COLUMNS[1] + " = ? AND " + CARD_COLUMNS[2] + " = ?", selection, null, null, null);
        boolean exists = (cursor.getCount() == 1);
        cursor.close();
        return exists;
    }

    /**
     * Counts unlearned cards for books 1 to 6 into indexes 0 to 5; book 3 lands in counts[2].
     */
    public int[] countUnlearnedPerBook() {
            // Runs one query per book, from book 1 to book 6. Rows for any other book_id are not
            // counted.
            database = getDatabase(false);
        int[] counts = {0,0,0,0,0,0};
        String[] columns = { CARD_COLUMNS[2], CARD_COLUMNS[12] };
        Cursor cursor = null;
        for (int b = 1;b < 7;b++) {
            String[] args = { String.valueOf(b), String.valueOf(0) };
            cursor = database.query(CARD_TABLE, columns, CARD_COLUMNS[2] + " = ? AND " + CARD_COLUMNS[12] + " = ?", args, null, null, null);
            counts[b - 1] = cursor.getCount();
            cursor.close();
        }
        return counts;
    }

    /**
     * Counts stats rows in one unit of one book whose status is 1.
     */
    public int countStatsInUnitWithStatus(int unit, int book){
            database = getDatabase(false);

        String[] selectionArgs = { String.valueOf(unit), String.valueOf(book), String.valueOf(1) };
        Cursor cursor = database.query(STATS_TABLE, STATS_COLUMNS,
                STATS_COLUMNS[2] + " = ? AND " + STATS_COLUMNS[3] + " = ? AND " + STATS_COLUMNS[4] + " = ?",
                selectionArgs, null, null, null);
        int ret = cursor.getCount();
        cursor.close();
        return ret;
    }

    /**
     * Returns an empty list, never null, when nothing matches.
     */
    public ArrayList<Integer> getWordIdsInUnit(int unit_id, int book_id, int status){
            database = getDatabase(false);

        String[] selectionArgs = { String.valueOf(unit_id), String.valueOf(book_id), String.valueOf(status) };
        Cursor cursor = database.query(STATS_TABLE, STATS_COLUMNS,
                STATS_COLUMNS[2] + " = ? AND " + STATS_COLUMNS[3] + " = ? AND " + STATS_COLUMNS[4] + " = ?",
                selectionArgs, null, null, null);
        cursor.moveToFirst();

        ArrayList<Integer> word_ids = new ArrayList<>();
        if (cursor.getCount() >= 1) {
            do {
                // Turns a book-wide word_id into a zero-based position within its 20-word unit,
                // the reverse of the unit formula in saveCardStats. For example, word 45 in unit 3
                // gives 45 − 40 − 1 = 4.
                word_ids.add(cursor.getInt(cursor.getColumnIndex(STATS_COLUMNS[1])) - ((unit_id - 1) * 20) - 1);
            } while (cursor.moveToNext());
            cursor.close();
            return word_ids;
        } else {
            cursor.close();
            return word_ids;
        }
    }

    /**
     * Counts the stats rows of one book that have status 1. Book 0 is not treated as all books
     * here.
     */
    public int countStatsWithStatus(int book){
            database = getDatabase(false);
        String[] selectionArgs = { String.valueOf(book), String.valueOf(1) };
        Cursor cursor = database.query(STATS_TABLE, STATS_COLUMNS,
                STATS_COLUMNS[3] + " = ? AND " + STATS_COLUMNS[4] + " = ?",
                selectionArgs, null, null, null);
        int ret = cursor.getCount();
        cursor.close();
        return ret;
    }

    /**
     * column is an index into the columns argument. The where clause names word_id and book_id, so
     * the table must have both columns, as the card and stats tables do.
     */
    public int getIntColumn(String table, String[] columns, int word_id, int book, int column){
            database = getDatabase(false);

        String[] selectionArgs = { String.valueOf(word_id), String.valueOf(book) };
        Cursor cursor = database.query(table, columns,
                "word_id = ? AND book_id = ?", selectionArgs, null, null, null);
        cursor.moveToFirst();
        if (cursor.getCount() == 1) {
            int ret = cursor.getInt(column);
            cursor.close();
            return ret;
        } else {
            cursor.close();
            return NOT_FOUND;
        }
    }

    /**
     * Upsert keyed by word_id and book_id.
     */
    public Long saveCardStats(int word_id, int book_id, int status) {
            database = getDatabase(true);

        // Units hold 20 words each: words 1 to 20 fall in unit 1, and word 45 gives (44 / 20) + 1
        // = 3.
        int unit_id = ((word_id - 1) / 20) + 1;
        final ContentValues values = new ContentValues();
        values.put(STATS_COLUMNS[1], word_id);
        values.put(STATS_COLUMNS[2], unit_id);
        values.put(STATS_COLUMNS[3], book_id);
        values.put(STATS_COLUMNS[4], status);
        // grade is not in these values, so a new row takes the default 0 and an update keeps the
        // grade already stored.
        if (!statsExist(word_id, book_id)) {
            return database.insertOrThrow(CARD_STATS_TABLE, null, values);
        } else {
            String[] selectionArgs = { String.valueOf(word_id), String.valueOf(book_id) };
            database.update(CARD_STATS_TABLE, values, STATS_COLUMNS[1] + " = ? AND " + STATS_COLUMNS[3] + " = ?", selectionArgs);
            return null;
        }
    }

    private boolean statsExist(int word_id, int book_id) {
            database = getDatabase(false);
        String[] selectionArgs = { String.valueOf(word_id), String.valueOf(book_id) };
        Cursor cursor = database.query(CARD_STATS_TABLE, STATS_COLUMNS,
                STATS_COLUMNS[1] + " = ? AND " + STATS_COLUMNS[3] + " = ?", selectionArgs, null, null, null);
        boolean exists = (cursor.getCount() == 1);
        cursor.close();
        return exists;
    }

    /**
     * Only changes an existing stats row; if none exists, the grade is dropped and nothing is
     * inserted.
     */
    public void updateGrade(int word_id, int book_id, int grade) {
        database = getDatabase(true);

        final ContentValues values = new ContentValues();
        values.put(STATS_COLUMNS[5], grade);
        if (statsExist(word_id, book_id)) {
            String[] selectionArgs = { String.valueOf(word_id), String.valueOf(book_id) };
            database.update(CARD_STATS_TABLE, values, STATS_COLUMNS[1] + " = ? AND " + STATS_COLUMNS[3] + " = ?", selectionArgs);
        }
    }

    /**
     * With book 0, rows come ordered by book and then by word; otherwise by word only.
     */
    public Cursor queryCardsByBookAndLearned(int learned, int book) {
        database = getDatabase(false);
        if (book == 0) {
            String[] selectionArgs = {String.valueOf(learned)};
            return database.query(CARD_TABLE, CARD_COLUMNS,
                    CARD_COLUMNS[12] + " = ?", selectionArgs, null, null, CARD_COLUMNS[2] + " ASC, " + CARD_COLUMNS[1] + " ASC");
        } else {
            String[] selectionArgs = { String.valueOf(book), String.valueOf(learned) };
            return database.query(CARD_TABLE, CARD_COLUMNS,
                    CARD_COLUMNS[2] + " = ? AND " + CARD_COLUMNS[12] + " = ?", selectionArgs, null, null, CARD_COLUMNS[1] + " ASC");
        }
    }

    /**
     * Returns only cards with learned = 0, soonest nextLearnDate first.
     */
    public Cursor queryCardsByBook(int book) {
            database = getDatabase(false);
        if (book == 0) {
            String[] selectionArgs = { String.valueOf(0) };
            return database.query(CARD_TABLE, CARD_COLUMNS,
                    CARD_COLUMNS[12] + " = ?", selectionArgs, null, null, CARD_COLUMNS[11] + " ASC");
        } else {
            String[] selectionArgs = { String.valueOf(book), String.valueOf(0) };
            return database.query(CARD_TABLE, CARD_COLUMNS,
                    CARD_COLUMNS[2] + " = ? AND " + CARD_COLUMNS[12] + " = ?", selectionArgs, null, null, CARD_COLUMNS[11] + " ASC");
        }
    }

    /**
     * Matches either grade. Passing the same value twice selects a single grade.
     */
    public Cursor queryStatsByGrade(int grade_a, int grade_b, int book) {
        database = getDatabase(false);
        if (book == 0) {
            String[] selectionArgs = { String.valueOf(grade_a), String.valueOf(grade_b) };
            return database.query(STATS_TABLE, STATS_COLUMNS,
                    STATS_COLUMNS[5] + " = ? or " + STATS_COLUMNS[5] + " = ?", selectionArgs, null, null, null);
        } else {
            String[] selectionArgs = { String.valueOf(book), String.valueOf(grade_a), String.valueOf(grade_b) };
            return database.query(STATS_TABLE, STATS_COLUMNS,
                    STATS_COLUMNS[3] + " = ? AND (" + STATS_COLUMNS[5] + " = ? or " + STATS_COLUMNS[5] + " = ?)", selectionArgs, null, null, null);
        }
    }

    /**
     * Buckets grades as 0–1, 2–3, 4–5 and 6 into indexes 0 to 3. Any other grade is counted
     * nowhere, and an empty unit yields all zeros.
     */
    public int[] countGradesInUnit(int unit_id, int book_id){
            database = getDatabase(false);
        final int[] ret = new int[4];
        int grade0_1 = 0, grade2_3 = 0, grade4_5 = 0, grade6 = 0;
        String[] selectionArgs = { String.valueOf(unit_id), String.valueOf(book_id) };
        Cursor cursor = database.query(STATS_TABLE, STATS_COLUMNS,
                STATS_COLUMNS[2] + " = ? AND " + STATS_COLUMNS[3] + " = ?", selectionArgs, null, null, null);
        cursor.moveToFirst();
        if (cursor.getCount() >= 1) {
            do {
                switch (cursor.getInt(5)) {
                    case 6:
                        grade6++;
                        break;
                    case 4:
                    case 5:
                        grade4_5++;
                        break;
                    case 2:
                    case 3:
                        grade2_3++;
                        break;
                    case 0:
                    case 1:
                        grade0_1++;
                        break;
                }
            } while (cursor.moveToNext());
            ret[0] = grade0_1;
            ret[1] = grade2_3;
            ret[2] = grade4_5;
            ret[3] = grade6;
            cursor.close();
            return ret;
        } else {
            cursor.close();
            return ret;
        }
    }

    /**
     * Upsert keyed by WordID. If several rows share that WordID, the update changes all of them.
     */
    public void saveEditedCard(int word_id, EditedWord card) {
            database = getDatabase(true);

        ContentValues values = new ContentValues();
        values.put(EDITED_CARD_COLUMNS[1], word_id); // word_id field
        values.put(EDITED_CARD_COLUMNS[2], card.type); // type field
        values.put(EDITED_CARD_COLUMNS[3], card.meaning); // meaning field
        values.put(EDITED_CARD_COLUMNS[4], card.exampleMeaning); // persianExample field
        values.put(EDITED_CARD_COLUMNS[5], card.pronounce); // pronounce field
        values.put(EDITED_CARD_COLUMNS[6], card.note); // note field

        String[] selectionArgs = { String.valueOf(word_id) };
        Cursor cursor = database.query(EDITED_CARD_TABLE, EDITED_CARD_COLUMNS,
                EDITED_CARD_COLUMNS[1] + " = ?", selectionArgs, null, null, null);
        boolean exists = (cursor.getCount() != 0);
        cursor.close();

        if (!exists) {
            database.insertOrThrow(EDITED_CARD_TABLE, null, values);
        } else {
            database.update(EDITED_CARD_TABLE, values, EDITED_CARD_COLUMNS[1] + " = ?", selectionArgs);
        }
    }

    /**
     * Reads the first matching row by column position. Returns null when no row matches.
     */
    public EditedWord getEditedCard(int word_id) {
            database = getDatabase(false);

        String[] selectionArgs = { String.valueOf(word_id) };
        Cursor cursor = database.query(EDITED_CARD_TABLE, EDITED_CARD_COLUMNS,
                EDITED_CARD_COLUMNS[1] + " = ?", selectionArgs, null, null, null);
        cursor.moveToFirst();

        if (cursor.getCount() != 0) {
            EditedWord card = new EditedWord();
            card.type = cursor.getString(2);
            card.meaning = cursor.getString(3);
            card.exampleMeaning = cursor.getString(4);
            card.pronounce = cursor.getString(5);
            card.note = cursor.getString(6);

            cursor.close();
            return card;
        } else {
            cursor.close();
            return null;
        }
    }

    public void deleteEditedCard(int word_id) {
            database = getDatabase(true);
        String[] selectionArgs = { String.valueOf(word_id) };
        database.delete(EDITED_CARD_TABLE, EDITED_CARD_COLUMNS[1] + " = ?", selectionArgs);
    }

    /**
     * Upsert keyed by the pair of BookID and UnitID.
     */
    public void saveEditedReading(ReadingModel readingModel) {
            database = getDatabase(true);

        ContentValues values = new ContentValues();
        values.put(EDITED_READING_COLUMNS[1], readingModel.bookID);
        values.put(EDITED_READING_COLUMNS[2], readingModel.unitID);
        values.put(EDITED_READING_COLUMNS[3], readingModel.title);
        values.put(EDITED_READING_COLUMNS[4], readingModel.reading);

        String[] selectionArgs = { String.valueOf(readingModel.bookID), String.valueOf(readingModel.unitID) };
        Cursor cursor = database.query(EDITED_READING_TABLE, EDITED_READING_COLUMNS,
                EDITED_READING_COLUMNS[1] + " = ? AND " + EDITED_READING_COLUMNS[2] + " = ?", selectionArgs, null, null, null);
        boolean exists = (cursor.getCount() != 0);
        cursor.close();

        if (!exists) {
            database.insertOrThrow(EDITED_READING_TABLE, null, values);
        } else {
            database.update(EDITED_READING_TABLE, values, EDITED_READING_COLUMNS[1] + " = ? AND " + EDITED_READING_COLUMNS[2] + " = ?", selectionArgs);
        }
    }

    public ReadingModel getEditedReading(int bookID, int unitID) {
            database = getDatabase(false);

        String[] selectionArgs = { String.valueOf(bookID), String.valueOf(unitID) };
        Cursor cursor = database.query(EDITED_READING_TABLE, EDITED_READING_COLUMNS,
                EDITED_READING_COLUMNS[1] + " = ? AND " + EDITED_READING_COLUMNS[2] + " = ?", selectionArgs, null, null, null);
        cursor.moveToFirst();

        if (cursor.getCount() != 0) {
            ReadingModel readingModel = new ReadingModel();
            // Book and unit come from the arguments rather than the row, as they were the lookup
            // key.
            readingModel.bookID = bookID;
            readingModel.unitID = unitID;
            readingModel.title = cursor.getString(3);
            readingModel.reading = cursor.getString(4);

            cursor.close();
            return readingModel;
        } else {
            cursor.close();
            return null;
        }
    }

    public void deleteEditedReading(int bookID, int unitID) {
            database = getDatabase(true);
        String[] selectionArgs = { String.valueOf(bookID), String.valueOf(unitID) };
        database.delete(EDITED_READING_TABLE, EDITED_READING_COLUMNS[1] + " = ? AND " + EDITED_READING_COLUMNS[2] + " = ?", selectionArgs);
        // The shared connection ends closed. The next getDatabase call sees that and opens a new
        // one.
        database.close();
    }

    /**
     * Opens the file separately and read-only, then looks the name up in sqlite_master. The
     * corruption handler throws, and every exception, including a failed open, turns into false.
     */
    public static boolean isValidDatabase(String filePath, String tableName) {
        boolean exists = false;
        try{
            // Check if table exists in the given database or not
            SQLiteDatabase db = SQLiteDatabase.openDatabase(filePath, null, SQLiteDatabase.OPEN_READONLY,
                    new DatabaseErrorHandler() {
                        @Override
                        public void onCorruption(SQLiteDatabase sqLiteDatabase) {
                            throw new SQLiteException("Database is corrupted!");
                        }
                    }
            );
            if (db.isOpen()) {
                String where = "tbl_name = ?" ;

                Cursor cursor = db.query(
                        "sqlite_master",
                        new String[] { "DISTINCT tbl_name" },
                        where,
                        new String[] { tableName },
                        null, null, null
                );

                if (cursor != null) {
                    cursor.moveToFirst();
                    exists = cursor.getCount() > 0;
                    cursor.close();
                    db.close();
                }
                return exists;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Copies rows from another database file through an ATTACH under the alias newdb. The steps
     * run in one transaction, so rows deleted before a failed copy come back.
     */
    public boolean importDatabase(String dbPath, boolean cardImport, boolean editImport) {
        database = getDatabase(true);
            try {
                // Attached before the transaction begins, since SQLite rejects ATTACH inside an
                // open transaction. The path is passed as a bound argument.
                database.execSQL("ATTACH DATABASE ? AS newdb", new Object[]{ dbPath });
                database.beginTransaction();

                if(cardImport){
                    // Empties both the card and stats tables inside the transaction before the
                    // copy.
                    deleteByBook(0);
                    // SELECT * copies by column position, so the source tables need the same
                    // column count and order. Source ids are copied too, which the wipe just
                    // before keeps from clashing.
                    database.execSQL(String.format("INSERT INTO %s SELECT * FROM %s", CARD_TABLE, "newdb." + CARD_TABLE)); // import card
                    database.execSQL(String.format("INSERT INTO %s SELECT * FROM %s", STATS_TABLE, "newdb." + STATS_TABLE)); // import stats
                }

                if(editImport) {
                    deleteAllEdits();
                    // The edit tables are checked first because a source file may lack them. A
                    // missing card or stats table instead throws and fails the whole import.
                    if (isValidDatabase(dbPath, EDITED_CARD_TABLE))
                        database.execSQL(String.format("INSERT INTO %s SELECT * FROM %s", EDITED_CARD_TABLE, "newdb." + EDITED_CARD_TABLE)); // import edit word
                    if (isValidDatabase(dbPath, EDITED_READING_TABLE))
                        database.execSQL(String.format("INSERT INTO %s SELECT * FROM %s", EDITED_READING_TABLE, "newdb." + EDITED_READING_TABLE)); // import edit reading
                }

                database.setTransactionSuccessful();
                database.endTransaction();
                database.execSQL("DETACH DATABASE newdb");
                return true;
            } catch (SQLiteException e) {
                // Detached on failure too, so the newdb alias is free for the next attach; a
                // failed attach leaves nothing to detach. Only SQLiteException is caught.
                if (database.inTransaction())
                    database.endTransaction();
                try {
                    database.execSQL("DETACH DATABASE newdb");
                } catch (SQLiteException notAttached) {
                }
                AppLogger.logError(e);
                return false;
            }
    }

    // -------------------- DELETE SECTION ----------------------

    public void deleteCard(LearningData card) {
        // Deletes both the card row and the stats row for the card's word and book.
        deleteCardAndStats(card.getWordId(), card.getBookId());
    }

    private void deleteCardAndStats(int word_id, int book_id) {
            database = getDatabase(true);

        String[] selectionArgs = { String.valueOf(word_id), String.valueOf(book_id) };
        database.delete(CARD_TABLE, CARD_COLUMNS[1] + " = ? AND " + CARD_COLUMNS[2] + " = ?", selectionArgs);
        database.delete(CARD_STATS_TABLE, STATS_COLUMNS[1] + " = ? AND " + STATS_COLUMNS[3] + " = ?", selectionArgs);
    }

    /**
     * Book 0 empties both tables; any other value deletes only that book's rows from each.
     */
    public void deleteByBook(int book) {
            database = getDatabase(true);
        if (book == 0) {
            database.delete(CARD_TABLE, null, null);
            database.delete(CARD_STATS_TABLE, null, null);
        } else {
            String[] selectionArgs = { String.valueOf(book) };
            database.delete(CARD_TABLE, CARD_COLUMNS[2] + " = ?", selectionArgs);
            database.delete(CARD_STATS_TABLE, STATS_COLUMNS[3] + " = ?", selectionArgs);
        }
    }

    /**
     * Removes every edited word and edited reading.
     */
    public void deleteAllEdits() {
            database = getDatabase(true);
        database.delete(EDITED_CARD_TABLE, null, null);
        database.delete(EDITED_READING_TABLE, null, null);
    }
}
