/*
 * Maps content URIs onto SQL over the habit and habit_log tables. A URI is matched to a code, and
 * each code picks the tables, projection map and fixed where clause; path segments become bound
 * arguments, and the caller's own selection is ANDed on after them. Inserts, updates and deletes
 * go only to the two plain tables or one row of them. Reordering runs as an update on a move URI
 * inside one transaction. After each write a change is announced on the root URI, and every query
 * cursor watches that same root, so any write refreshes every open cursor.
 */
package com.lorronex.habit.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Serves the habit and habit_log tables and the views built on them. Every change is announced on
 * the authority root, unless the URI carries notify=false.
 */
public class DbProvider extends ContentProvider {

    private static final String AUTHORITY = "com.lorronex.habit";
    private static final Uri ROOT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Match codes returned by MATCHER; each must be distinct, since query, insert and change
     * branch on them.
     */
    private static final int HABITS = 1;
    private static final int HABIT_ID = 2;
    private static final int HABIT_TODO = 3;
    private static final int HABIT_TODO_COUNT = 4;
    private static final int HABIT_MOVE = 5;
    private static final int LOGS = 6;
    private static final int LOG_ID = 7;
    private static final int LOG_RANGE = 8;
    private static final int LOG_HABIT_RANGE = 9;
    private static final int COUNT_LOG = 10;
    private static final int HABIT_REF = 11;
    private static final int HABIT_REF_NOTES = 12;
    private static final int SUMMARY = 13;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "habit", HABITS);
        MATCHER.addURI(AUTHORITY, "habit/#", HABIT_ID);
        MATCHER.addURI(AUTHORITY, "habit/todo", HABIT_TODO);
        MATCHER.addURI(AUTHORITY, "habit/todo/count", HABIT_TODO_COUNT);
        MATCHER.addURI(AUTHORITY, "habit/move/from/#/to/#", HABIT_MOVE);
        MATCHER.addURI(AUTHORITY, "habit_log", LOGS);
        MATCHER.addURI(AUTHORITY, "habit_log/#", LOG_ID);
        MATCHER.addURI(AUTHORITY, "habit_log/startDate/#/stopDate/#", LOG_RANGE);
        MATCHER.addURI(AUTHORITY, "habit_log/habit/#/startDate/#/stopDate/#", LOG_HABIT_RANGE);
        MATCHER.addURI(AUTHORITY, "habit_count_log", COUNT_LOG);
        MATCHER.addURI(AUTHORITY, "habit_log_habit_ref", HABIT_REF);
        MATCHER.addURI(AUTHORITY, "habit_log_habit_ref/notes", HABIT_REF_NOTES);
        MATCHER.addURI(AUTHORITY, "habit_log_summary/habit/#/startDate/#/stopDate/#/state/#", SUMMARY);
    }

    /**
     * Maps the requested "_count" column to a COUNT(*) expression, so a projection of {"_count"}
     * returns one row with the number of matching habits.
     */
    private static final Map<String, String> COUNT_PROJECTION_MAP = Collections.singletonMap("_count", "COUNT(*) AS _count");

    // Habits with no log row for today.
    private static final String TODO_WHERE = "NOT EXISTS (SELECT 1 FROM habit_log WHERE habit_log.habit_id=habit._id AND habit_log.date>=? AND habit_log.date<=?)";

    /**
     * Set in onCreate and used by every call; the database opens lazily on the first
     * getReadableDatabase or getWritableDatabase.
     */
    private DatabaseHelper helper;

    /**
     * Adds the limit query parameter, which query turns into a SQL LIMIT.
     */
    public static Uri withLimit(Uri uri, int limit) {
        // Any URI can carry the limit; query passes it as the LIMIT string, and when the parameter
        // is absent getQueryParameter returns null and no limit is applied.
        return uri.buildUpon().appendQueryParameter("limit", String.valueOf(limit)).build();
    }

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        List<String> path = uri.getPathSegments();
        String[] whereArgs = null;
        String groupBy = null;
        // The path segments are indexed directly below, so each branch relies on the segment
        // positions fixed by its pattern.
        int match = MATCHER.match(uri);
        switch (match) {
            case HABITS:
            case HABIT_ID:
            case HABIT_TODO:
            case HABIT_TODO_COUNT:
            case COUNT_LOG:
                qb.setTables("habit");
                // COUNT_LOG and HABIT_TODO_COUNT share the habit table but swap in their own
                // projection maps; every other habit code uses the plain column map.
                qb.setProjectionMap(match == COUNT_LOG ? HabitCountLogView.PROJECTION_MAP
                        : match == HABIT_TODO_COUNT ? COUNT_PROJECTION_MAP : HabitTable.PROJECTION_MAP);
                if (match == HABIT_ID) {
                    qb.appendWhere("habit._id=?");
                    // For "habit/7" the segments are [habit, 7], so get(1) is the id.
                    whereArgs = new String[]{path.get(1)};
                } else if (match == HABIT_TODO || match == HABIT_TODO_COUNT) {
                    qb.appendWhere(TODO_WHERE);
                    whereArgs = today();
                }
                break;
            case LOGS:
            case LOG_ID:
            case LOG_RANGE:
            case LOG_HABIT_RANGE:
                qb.setTables("habit_log");
                qb.setProjectionMap(HabitLogTable.PROJECTION_MAP);
                if (match == LOG_ID) {
                    qb.appendWhere("habit_log._id=?");
                    whereArgs = new String[]{path.get(1)};
                } else if (match == LOG_RANGE) {
                    qb.appendWhere("habit_log.date>=? AND habit_log.date<=?");
                    // For habit_log/startDate/100/stopDate/200 the segments are [habit_log,
                    // startDate, 100, stopDate, 200], so get(2) is 100 and get(4) is 200; both
                    // bounds are inclusive.
                    whereArgs = new String[]{path.get(2), path.get(4)};
                } else if (match == LOG_HABIT_RANGE) {
                    qb.appendWhere("habit_log.habit_id=? AND habit_log.date>=? AND habit_log.date<=?");
                    // Same layout with the habit id first: segments 2, 4 and 6 are the habit id,
                    // start and stop.
                    whereArgs = new String[]{path.get(2), path.get(4), path.get(6)};
                }
                break;
            case HABIT_REF:
            case HABIT_REF_NOTES:
                // An inner join, so log rows whose habit row no longer exists are left out.
                qb.setTables("habit_log JOIN habit ON habit_log.habit_id=habit._id");
                qb.setProjectionMap(HabitLogHabitRefView.PROJECTION_MAP);
                if (match == HABIT_REF_NOTES) {
                    // Filters both NULL notes and empty strings, so only rows with text reach the
                    // notes list.
                    qb.appendWhere("habit_log.note IS NOT NULL AND habit_log.note<>''");
                }
                break;
            case SUMMARY:
                qb.setTables("habit_log");
                qb.setProjectionMap(HabitLogSummaryView.PROJECTION_MAP);
                qb.appendWhere("habit_log.habit_id=? AND habit_log.date>=? AND habit_log.date<=? AND habit_log.state=?");
                // Segments 2, 4, 6 and 8 are habit id, start, stop and state; grouping by month
                // gives one row per month for the columns the summary map defines.
                whereArgs = new String[]{path.get(2), path.get(4), path.get(6), path.get(8)};
                groupBy = "habit_log.month";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // The appended where clause comes first, so its values go first.
        Cursor cursor = qb.query(helper.getReadableDatabase(), projection, selection,
                selectionArgs == null ? whereArgs : DatabaseUtils.appendSelectionArgs(whereArgs, selectionArgs), groupBy, null, sortOrder,
                uri.getQueryParameter("limit"));
        // Watching the root matches what notifyChange announces, so any write through this
        // provider refreshes this cursor.
        cursor.setNotificationUri(getContext().getContentResolver(), ROOT_URI);
        return cursor;
    }

    /**
     * Accepts item URIs too, with _id among the values (backup restore). A habit at position 0 is
     * placed after the last one.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String table;
        Uri baseUri;
        switch (MATCHER.match(uri)) {
            case HABITS:
            case HABIT_ID:
                table = "habit";
                baseUri = HabitTable.CONTENT_URI;
                // A missing or zero position means "append": the row gets one more than the
                // current maximum, or 1 when the table is empty because IFNULL turns the NULL
                // maximum into 0.
                Integer position = values.getAsInteger("position");
                if (position == null || position == 0) {
                    // Copies the values first so the position is not added to the caller's
                    // ContentValues.
                    values = new ContentValues(values);
                    values.put("position", DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(position), 0) + 1 FROM habit", null));
                }
                break;
            case LOGS:
            case LOG_ID:
                table = "habit_log";
                baseUri = HabitLogTable.CONTENT_URI;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = db.insert(table, null, values);
        // SQLiteDatabase.insert returns -1 on failure; null is returned then and no change is
        // announced.
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        // The new row's URI is built from the table's base URI, not from the URI passed in, so an
        // item URI used for restore still yields a plain base-plus-id result.
        return ContentUris.withAppendedId(baseUri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only the move URI bypasses change; the values and selection are ignored for it.
        return MATCHER.match(uri) == HABIT_MOVE ? move(uri) : change(uri, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null values argument is what makes change delete instead of update.
        return change(uri, null, selection, selectionArgs);
    }

    /**
     * Updates, or deletes when values is null, the rows of a table URI or of one item URI.
     */
    private int change(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        // Only the four plain table and item codes are writable; views, ranges and count URIs fall
        // through to the exception.
        String table = (match == HABITS || match == HABIT_ID) ? "habit"
                : (match == LOGS || match == LOG_ID) ? "habit_log" : null;
        if (table == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (match == HABIT_ID || match == LOG_ID) {
            // The id condition is placed first, so the id is prepended to any caller arguments to
            // keep placeholders and values aligned.
            selection = DatabaseUtils.concatenateWhere("_id=?", selection);
            selectionArgs = selectionArgs == null ? new String[]{uri.getPathSegments().get(1)}
                    : DatabaseUtils.appendSelectionArgs(new String[]{uri.getPathSegments().get(1)}, selectionArgs);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        // The change is announced even when count is 0.
        int count = (values == null) ? db.delete(table, selection, selectionArgs)
                : db.update(table, values, selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    /**
     * habit/move/from/{id}/to/{id}: the first habit takes the second one's position, and the
     * habits in between shift by one towards the freed place.
     */
    private int move(Uri uri) {
        List<String> path = uri.getPathSegments();
        SQLiteDatabase db = helper.getWritableDatabase();
        // Both position reads and all updates share one transaction, so a failure part way, such
        // as an id with no row making longForQuery throw, leaves the positions untouched.
        db.beginTransaction();
        try {
            long from = DatabaseUtils.longForQuery(db, "SELECT position FROM habit WHERE _id=?", new String[]{path.get(3)});
            long to = DatabaseUtils.longForQuery(db, "SELECT position FROM habit WHERE _id=?", new String[]{path.get(5)});
            // Example with positions 1 to 5: moving position 2 to 4 lowers 3 and 4 to 2 and 3,
            // then sets the moved habit to 4. Moving 4 to 2 raises 2 and 3 to 3 and 4, then sets
            // it to 2. With from equal to to, the else range is empty and only the final update
            // runs.
            if (from < to) {
                db.execSQL("UPDATE habit SET position=position-1 WHERE position>? AND position<=?", new Object[]{from, to});
            } else {
                db.execSQL("UPDATE habit SET position=position+1 WHERE position>=? AND position<?", new Object[]{to, from});
            }
            // Runs last, after the others have shifted, so the moved habit is not caught by the
            // range update.
            db.execSQL("UPDATE habit SET position=? WHERE _id=?", new Object[]{to, path.get(3)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange(uri);
        // Reports one changed row whatever the number of habits shifted.
        return 1;
    }

    private void notifyChange(Uri uri) {
        // Only the exact value "false" silences the announcement; any other value or none still
        // notifies.
        if (!"false".equals(uri.getQueryParameter("notify"))) {
            getContext().getContentResolver().notifyChange(ROOT_URI, null);
        }
    }

    /**
     * Start and end of the local day, inclusive.
     */
    private static String[] today() {
        // Uses the default time zone and locale, so "today" is the device's local day.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long start = day.getTimeInMillis();
        day.add(Calendar.DAY_OF_MONTH, 1);
        // The end is one millisecond before the next midnight, so both bounds can be inclusive;
        // for a day starting at 1000 ms and a next midnight at 2000 ms this returns 1000 and 1999.
        return new String[]{String.valueOf(start), String.valueOf(day.getTimeInMillis() - 1)};
    }
}
