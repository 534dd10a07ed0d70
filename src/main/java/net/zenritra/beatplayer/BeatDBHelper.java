/*
 * Stores sites, courses, lectures, bookmarks, cached logins and deferred log entries in one SQLite
 * database, and keeps in-memory lists and caches that screens read back. Callers reach it through
 * the single instance from getInstance. Database methods take the instance lock, open a handle,
 * run their SQL inside a transaction or a cursor loop, and close the handle in a finally block.
 * They log exceptions instead of throwing them, so a failure shows up as false, zero, null, or an
 * empty or partial list. Load methods refill shared list fields that the getters hand out
 * directly, and course and lecture reads prefer objects held in keyed maps over objects rebuilt
 * from cursor rows. When no user id is given, most methods use the last stored user id for the
 * site, then the fixed id "sample".
 */
package net.zenritra.beatplayer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.selvevel.lib.KApp;
import com.selvevel.lib.data.KKeyValueStore;
import com.selvevel.lib.log.KLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.zenritra.beatplayer.bookmark.BookmarkManager;
import net.zenritra.beatplayer.bookmark.model.Bookmark;
import net.zenritra.beatplayer.common.Constants;
import net.zenritra.beatplayer.common.URLParser;
import net.zenritra.beatplayer.common.cryptor.STCryptor;
import net.zenritra.beatplayer.course.CourseManager;
import net.zenritra.beatplayer.course.model.Course;
import net.zenritra.beatplayer.course.model.CourseIdentity;
import net.zenritra.beatplayer.lecture.model.Lecture;
import net.zenritra.beatplayer.lecture.model.LectureIdentity;
import net.zenritra.beatplayer.member.LoginManager;
import net.zenritra.beatplayer.member.model.Account;
import net.zenritra.beatplayer.player.model.DeferredLog;
import net.zenritra.beatplayer.site.SiteManager;
import net.zenritra.beatplayer.site.model.LMSOption;
import net.zenritra.beatplayer.site.model.Site;

import org.json.JSONObject;

/**
 * SQLiteOpenHelper subclass kept as a process-wide singleton. The list and map fields below are
 * shared state: the load, filter and upsert methods fill them, and the getters return them without
 * copying.
 */
public class BeatDBHelper extends SQLiteOpenHelper {
    /**
     * Column names used with Cursor.getColumnIndex. The ones read below (courseId, siteId,
     * lectureId) must match the column names in the CREATE TABLE statements in onCreate.
     */
    public static final String CourseIdColumn = "courseId";
    public static final String DataColumn = "data";
    public static final String FavoriteColumn = "favorite";
    public static final String IdColumn = "_id";
    public static final String IsSampleColumn = "isSample";
    public static final String LectureIdColumn = "lectureId";
    public static final String NameColumn = "name";
    public static final String SiteIdColumn = "siteId";
    public static final String UrlColumn = "url";
    /**
     * Gates the trace logs in upsertCourse and upsertLectureIgnoreEncryptedData. Because it is a
     * constant true, those log calls run on each upsert.
     */
    private static final boolean PRINT_LOG = true;
    /**
     * Built eagerly when the class loads, from the application context KApp returns at that
     * moment. The private constructor keeps this the only instance created by this class.
     */
    private static final BeatDBHelper instance = new BeatDBHelper(KApp.getAppContext());
    /**
     * Page size for the paged load methods: each call reads at most this many rows, starting at
     * the caller's position. It is a mutable static, so a change affects every later page query.
     */
    public static int FETCH_COUNT = 14;
    /**
     * Bookmarks of the lecture last passed to loadBookmark. deleteBookmark removes entries from it
     * and resetBookmarkList empties it.
     */
    private List<Bookmark> mBookmarkList = new ArrayList<Bookmark>();
    /**
     * Sites from the last loadSiteList, sorted by name.
     */
    private List<Site> siteList = new ArrayList<Site>();
    /**
     * Course JSON supplied through addCourseCache, keyed siteId_courseId_userId. When a key
     * matches, course reads build the Course from this JSON instead of the cursor row.
     */
    private Map<String, JSONObject> mCourseCache = new HashMap<String, JSONObject>();
    /**
     * courseList holds the last loadCourseList result. filteredCourseList holds the subset chosen
     * by updateCourseFilterResult and starts as a full copy after each load.
     */
    private List<Course> courseList = new ArrayList<Course>();
    private List<Course> filteredCourseList = new ArrayList<Course>();
    /**
     * Lecture objects keyed siteId_courseId_lectureId_userId. Lecture reads add to it on a miss
     * and upsertLectureIgnoreEncryptedData replaces entries, so later reads return the same
     * objects.
     */
    private Map<String, Lecture> mLectureCache = new HashMap<String, Lecture>();
    /**
     * lectureList holds the pages loaded by loadLectureList. filteredLectureList holds the matches
     * from updateLectureOfCourseFilterResult.
     */
    private List<Lecture> lectureList = new ArrayList<Lecture>();
    private List<Lecture> filteredLectureList = new ArrayList<Lecture>();
    /**
     * Paged favorite and downloaded lists: a call with position 0 clears them, and later pages
     * append.
     */
    private List<Lecture> favoriteLectureList = new ArrayList<Lecture>();
    private List<Lecture> downloadedLectureList = new ArrayList<Lecture>();
    /**
     * Targets that the favorite and downloaded filter methods rebuild from the database on each
     * call.
     */
    private List<Lecture> filteredFavoriteLectureList = new ArrayList<Lecture>();
    private List<Lecture> filteredDownloadedLectureList = new ArrayList<Lecture>();

    /**
     * Returns the eagerly built instance. There is no lazy creation, so no locking is needed here.
     */
    public static BeatDBHelper getInstance() {
        return instance;
    }

    /**
     * Names the file beat.db at schema version 1 with the default cursor factory. The helper
     * creates the file on the first getWritableDatabase or getReadableDatabase call and runs
     * onCreate then.
     */
    private BeatDBHelper(Context context) {
        super(context, "beat.db", null, 1);
    }

    /**
     * Runs when beat.db does not yet exist and creates the six tables. Rows are identified by text
     * ids (siteId, courseId, lectureId, userId) matched in WHERE clauses. No table declares a
     * UNIQUE key, so the upsert methods first count or select matching rows to choose between
     * UPDATE and INSERT.
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE bookmark (_id INTEGER PRIMARY KEY, courseId TEXT, lectureId TEXT, siteId TEXT, time INTEGER)");
        db.execSQL("CREATE TABLE site (_id INTEGER PRIMARY KEY, encryptedData BLOB, insertDate DATETIME, lastAccessDate DATETIME, name TEXT, updateDate DATETIME, userId TEXT, accentColor TEXT, backgroundColor TEXT, disableColor TEXT, siteId TEXT, tabBarColor TEXT, textColor TEXT, themeColor TEXT)");
        db.execSQL("CREATE TABLE course (_id INTEGER PRIMARY KEY, encryptedData BLOB, insertDate DATETIME, lastAccessDate DATETIME, name TEXT, updateDate DATETIME, userId TEXT, courseId TEXT, siteId TEXT)");
        // The column order is written [order] because ORDER is an SQL keyword; every query that
        // names it uses the same brackets. Its INTEGER affinity turns numeric text bound with
        // bindString into integers, so "2" sorts before "10".
        db.execSQL("CREATE TABLE lecture (_id INTEGER PRIMARY KEY, encryptedData BLOB, insertDate DATETIME, lastAccessDate DATETIME, name TEXT, updateDate DATETIME, userId TEXT, favorite INTEGER, downloaded INTEGER, isSample INTEGER, lectureId TEXT, courseId TEXT, siteId TEXT, [order] INTEGER)");
        db.execSQL("CREATE TABLE deferredLog (_id INTEGER PRIMARY KEY, data BLOB, insertDate DATETIME, siteId TEXT, url TEXT)");
        db.execSQL("CREATE TABLE loginCache (_id INTEGER PRIMARY KEY, encryptedData BLOB, lastLoginDate DATETIME, siteId TEXT, userId TEXT)");
    }

    /**
     * Left empty. The constructor passes version 1, and the helper calls this only when the stored
     * version is lower than the one passed in, so no migration runs.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Appends one deferred log row that holds data as a BLOB, plus the site, the url and a local
     * timestamp. Returns true when executeInsert gives a row id of 1 or more. A failed insert
     * returns -1 or throws, and either way the result is false.
     */
    public boolean insertDeferredLog(String data, String siteId, String url) {
        synchronized (this) {
            long resultCount = 0;

            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                // Timestamps are stored as zero-padded local-time text in the pattern yyyy-MM-dd
                // HH:mm:ss. Because the most significant fields come first, ORDER BY on these
                // columns follows time order.
                String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

                String sql = "INSERT INTO deferredLog (data, siteId, url, insertDate) VALUES (?,?,?,?)";
                SQLiteStatement statement = db.compileStatement(sql);
                statement.clearBindings();
                int parameterIndex = 1;
                // data.getBytes() uses the platform default charset. A null data throws here, and
                // a null siteId or url throws in bindString; the catch logs it and the method
                // returns false.
                statement.bindBlob(parameterIndex++, data.getBytes());
                statement.bindString(parameterIndex++, siteId);
                statement.bindString(parameterIndex++, url);
                statement.bindString(parameterIndex++, now);

                resultCount = statement.executeInsert();

                db.setTransactionSuccessful();
            } catch (Exception e) {
                KLog.e(e);
            } finally {
                // endTransaction commits only if setTransactionSuccessful ran, and rolls back
                // after an exception. The handle is closed at the end of the call, so the next
                // method call reopens it.
                db.endTransaction();
                db.close();
            }
            return resultCount >= 1 ? true : false;
        }
    }

    /**
     * Removes the deferred log row with this _id, as read back through getDeferredLogList. Returns
     * true when at least one row was deleted; an unknown id deletes nothing and returns false.
     */
    public boolean deleteDeferredLog(int id) {
        synchronized (this) {
            long resultCount = 0;
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                String sql = "DELETE FROM deferredLog WHERE _id=?";
                SQLiteStatement statement = db.compileStatement(sql);
                statement.clearBindings();
                int parameterIndex = 1;
                statement.bindLong(parameterIndex++, id);

                resultCount = statement.executeUpdateDelete();

                db.setTransactionSuccessful();
            } catch (Exception e) {
                KLog.e(e);
            } finally {
                db.endTransaction();
                db.close();
            }
            return resultCount >= 1 ? true : false;
        }
    }

    /**
     * Reads the deferred log rows with no ORDER BY, so they come back in whatever order SQLite
     * scans them, and builds one DeferredLog from each cursor row. If an exception occurs partway,
     * the rows read up to that point are returned.
     */
    public List<DeferredLog> getDeferredLogList() {
        synchronized (this) {
            SQLiteDatabase db = getReadableDatabase();
            List<DeferredLog> deferredLogList = new ArrayList<DeferredLog>();

            try {
                String sql = "SELECT * FROM deferredLog";
                Cursor c = db.rawQuery(sql, null);
                while (c.moveToNext()) {
                    DeferredLog deferredLog = new DeferredLog(c);
                    deferredLogList.add(deferredLog);
                }
                c.close();
            } catch (Exception e) {
                KLog.e(e);
            } finally {
                // getReadableDatabase either returns a handle or throws before the try, so db is
                // set by this point. The isOpen check only avoids closing it twice.
                if (db != null && db.isOpen()) {
                    db.close();
                }
            }
            return deferredLogList;
        }
    }

    /**
     * Returns the live list, not a copy, so a later loadBookmark or deleteBookmark changes what
     * the caller holds.
     */
    public List<Bookmark> getBookmarkList() {
        return mBookmarkList;
    }

    public void resetBookmarkList() {
        mBookmarkList.clear();
    }

    /**
     * Reads one lecture's bookmarks, ordered by time ascending. Each row goes into a fresh list,
     * which is returned, and into the shared mBookmarkList, which is cleared first, so both hold
     * the same Bookmark objects. A null site, course or lecture id makes rawQuery throw inside the
     * try, which leaves both lists empty.
     */
    public List<Bookmark> loadBookmark(Lecture lecture) {
        synchronized (this) {
            SQLiteDatabase db = getReadableDatabase();
            List<Bookmark> bookmarkList = new ArrayList<Bookmark>();
            mBookmarkList.clear();

            try {
                String sql = "SELECT siteId, courseId, lectureId, time FROM bookmark WHERE siteId=? AND courseId=? AND lectureId=? ORDER BY time ASC";
                Cursor c = db.rawQuery(sql, new String[]{lecture.getSiteId(), lecture.getCourseId(), lecture.getLectureId()});

                while (c.moveToNext()) {
                    Bookmark bookmark = new Bookmark(c);
                    bookmarkList.add(bookmark);
                    mBookmarkList.add(bookmark);
                }
                c.close();
            } catch (Exception e) {
                KLog.e(e);
            } finally {
                if (db != null && db.isOpen()) {
                    db.close();
                }
            }
            return bookmarkList;
        }
    }

    /**
     * Stores a bookmark for the lecture at the given time, then asks BookmarkManager to send it
     * with empty callbacks. time is cast to long, so 12.9 is stored as 12. deleteBookmark applies
     * the same cast, which keeps the stored value and the delete match in step.
     */
    public boolean insertBookmark(Lecture lecture, double time) {
        synchronized (this) {
            long resultCount = 0;
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                String sql = "INSERT INTO bookmark (siteId, courseId, lectureId, time) VALUES (?,?,?,?)";
                SQLiteStatement statement = db.compileStatement(sql);
                statement.clearBindings();
                int parameterIndex = 1;

                statement.bindString(parameterIndex++, lecture.getSiteId());
                statement.bindString(parameterIndex++, lecture.getCourseId());
                statement.bindString(parameterIndex++, lecture.getLectureId());
                statement.bindLong(parameterIndex++, (long) time);

                resultCount = statement.executeInsert();

                // The transaction is marked successful before sendBookmark runs. If that call
                // throws, the row still commits when endTransaction runs, the exception is only
                // logged, and the result depends on the insert alone.
                db.setTransactionSuccessful();

                BookmarkManager.getInstance().sendBookmark(time, lecture, new BookmarkManager.BookmarkCompletionCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFail() {
                    }
                });
            } catch (Exception e) {
                KLog.e(e);
            } finally {
                db.endTransaction();
                db.close();
            }
            return resultCount >= 1 ? true : false;
        }
    }

    /**
     * Deletes rows that match all four bookmark fields, with time truncated by the same long cast
     * as insertBookmark. Duplicate bookmarks stored at the same truncated second are all removed
     * by one call.
     */
    public boolean deleteBookmark(Bookmark bookmark) {
        synchronized (this) {
            long resultCount = 0;
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                String sql = "DELETE FROM bookmark WHERE siteId=? AND courseId=? AND lectureId=? AND time=?";
                SQLiteStatement statement = db.compileStatement(sql);

                statement.clearBindings();
                int parameterIndex = 1;

                statement.bindString(parameterIndex++, bookmark.getSiteId());
                statement.bindString(parameterIndex++, bookmark.getCourseId());
                statement.bindString(parameterIndex++, bookmark.getLectureId());
                statement.bindLong(parameterIndex++, (long) bookmark.getTime());

                resultCount = statement.executeUpdateDelete();

                db.setTransactionSuccessful();

                // Removal from the in-memory list relies on Bookmark equality and runs even when
                // no row matched. It is skipped when the delete threw.
                mBookmarkList.remove(bookmark);

            } catch (Exception e) {
                KLog.e(e);
            } finally {
                db.endTransaction();
                db.close();
            }
            return resultCount >= 1 ? true : false;
        }
    }

    /**
     * Returns the newest loginCache row for the site and user that has a lastLoginDate, built into
     * an Account. Returns null when no row matches or the query fails.
     */
    public Account cachedLogin(String siteId, String userId, String password) {
        synchronized (this) {
            Account result = null;
            SQLiteDatabase db = getReadableDatabase();
            try {
                String sql = "SELECT encryptedData, lastLoginDate, siteId, userId FROM loginCache WHERE siteId=? AND userId=? AND lastLoginDate IS NOT NULL ORDER BY lastLoginDate DESC";
                Cursor c = db.rawQuery(sql, new String[]{siteId, userId});
                // Only the first row is read. With ORDER BY lastLoginDate DESC, that is the most
                // recent login, because the timestamp text sorts in time order.
                if (c.moveToNext()) {
                    result = new Account(c);
                }
                c.close();
            } catch (Exception e) {
                KLog.e(e);
            } finally {
                db.close();
            }
            return result;
        }
    }

    /**
     * Returns the site's cached logins, newest first. With excludeFailedCache true, rows whose
     * lastLoginDate is NULL are dropped. Otherwise they are kept, and SQLite puts NULLs last in a
     * DESC sort, so they follow the dated rows.
     */
    public List<Account> cachedLogin(String siteId, boolean excludeFailedCache) {
        synchronized (this) {
            List<Account> result = new ArrayList<Account>();
            SQLiteDatabase db = getReadableDatabase();
            try {
                String sql = "SELECT encryptedData, lastLoginDate, siteId, userId FROM loginCache WHERE siteId=? ORDER BY lastLoginDate DESC";
                if (excludeFailedCache) {
                    sql = "SELECT encryptedData, lastLoginDate, siteId, userId FROM loginCache WHERE siteId=? AND lastLoginDate IS NOT NULL ORDER BY lastLoginDate DESC";
                }
                Cursor c = db.rawQuery(sql, new String[]{siteId});
                while (c.moveToNext()) {
                    Account item = new Account(c);
                    result.add(item);
                }
                c.close();
            } catch (Exception e) {
                KLog.e(e);
            } finally {
                db.close();
            }
            return result;
        }
    }

    /**
     * Picks its query the same way as the list form, narrowed to one user, and turns only the
     * first row into an Account. With excludeFailedCache false, a row with a NULL date is returned
     * only when that user has no dated row.
     */
    public Account cachedLogin(String siteId, String userId, boolean excludeFailedCache) {
        synchronized (this) {
            Account result = null;
            SQLiteDatabase db = getReadableDatabase();
            try {
                String sql = "SELECT encryptedData, lastLoginDate, siteId, userId FROM loginCache WHERE siteId=? AND userId=? ORDER BY lastLoginDate DESC";
                if (excludeFailedCache) {
                    sql = "SELECT encryptedData, lastLoginDate, siteId, userId FROM loginCache WHERE siteId=? AND userId=? AND lastLoginDate IS NOT NULL ORDER BY lastLoginDate DESC";
                }
                Cursor c = db.rawQuery(sql, new String[]{siteId, userId});
                if (c.moveToNext()) {
                    result = new Account(c);
                }
                c.close();
            } catch (Exception e) {
                KLog.e(e);
            } finally {
                db.close();
            }
            return result;
        }
    }

    /**
     * Deletes the site's cached logins and returns true when at least one row was removed. The
     * result keeps the count from the last pass that reached executeUpdateDelete.
     */
    public boolean deleteLoginCache(String siteId) {
        synchronized (this) {
            long resultCount = 0;
            SQLiteDatabase db = null;
            boolean needCheckWaiting = false;
            // Each pass opens a fresh handle and redoes the whole delete. A locked database sleeps
            // 400 ms and tries again. Any other exception clears the flag and goes through
            // "continue" to the loop test, which ends the loop.
            do {
                try {
                    db = getWritableDatabase();
                    db.beginTransaction();

                    String sql = "DELETE FROM loginCache WHERE siteId=?";
                    SQLiteStatement statement = db.compileStatement(sql);
                    statement.clearBindings();
                    int parameterIndex = 1;

                    statement.bindString(parameterIndex++, siteId);
                    resultCount = statement.executeUpdateDelete();

                    db.setTransactionSuccessful();

                    statement.close();
                    needCheckWaiting = false;
                } catch (SQLiteDatabaseLockedException sqlDbLckEx) {
                    needCheckWaiting = true;

                    try {
                        KLog.e("Waiting..........");
                        // Sleeps 400 ms after the lock error. An interrupt during the sleep is
                        // swallowed and the loop still tries again.
                        Thread.sleep(400);
                    } catch (Exception ex) {
                    }
                } catch (Exception e) {
                    KLog.e(e);
                    needCheckWaiting = false;
                    continue;
                } finally {
                    // Each pass closes its own handle here, on the lock path too, so the next pass
                    // starts again from getWritableDatabase. A transaction still open at this
                    // point ends without setTransactionSuccessful and is rolled back.
                    if (db != null) {
                        if (db.inTransaction()) {
                            db.endTransaction();
                        }
                        if (db.isOpen()) {
                            db.close();
                        }
                    }
                }
            } while (needCheckWaiting);

            return resultCount >= 1 ? true : false;
        }
    }

    /**
     * Counts the site's cached logins with a single-value query. A return inside the try still
     * runs the finally close. Any exception gives 0, the same result as a site with no rows.
     */
    public long cachedLoginCount(String siteId) {
        synchronized (this) {
            SQLiteDatabase db = getReadableDatabase();
            try {
                String sql = "SELECT COUNT(*) FROM loginCache WHERE siteId=?";
                SQLiteStatement statement = db.compileStatement(sql);
                statement.clearBindings();
                int parameterIndex = 1;
                statement.bindString(parameterIndex++, siteId);
                return statement.simpleQueryForLong();
            } catch (Exception e) {
                KLog.e(e);
            } finally {
                db.close();
            }
            return 0;
        }
    }

    /**
     * One login cache row per site and user. The COUNT by site and user picks UPDATE or INSERT.
     * True only when exactly one row was written.
     */
    public boolean upsertLoginCache(byte[] data, String siteId, String userId) {
        synchronized (this) {
            long resultCount = 0;
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                // The count and the write run in one transaction under the instance lock, so two
                // calls through this instance cannot both see zero and both insert a row for the
                // same site and user.
                String sql = "SELECT COUNT(*) FROM loginCache WHERE siteId=? AND userId=?";
                SQLiteStatement statement = db.compileStatement(sql);
                statement.clearBindings();
                int parameterIndex = 1;
                statement.bindString(parameterIndex++, siteId);
                statement.bindString(parameterIndex++, userId);
                // now is taken once and written as lastLoginDate in both branches.
                String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

                // The UPDATE rewrites every row that matches the pair, so if duplicates already
                // exist they all get the new data and date.
                if (statement.simpleQueryForLong() > 0) {
                    sql = "UPDATE loginCache SET encryptedData=?, lastLoginDate=? WHERE siteId=? AND userId=?";
                    statement = db.compileStatement(sql);

                    statement.clearBindings();
                    parameterIndex = 1;

                    statement.bindBlob(parameterIndex++, data);
                    statement.bindString(parameterIndex++, now);
                    statement.bindString(parameterIndex++, siteId);
                    statement.bindString(parameterIndex++, userId);

                    resultCount = statement.executeUpdateDelete();
                } else {
                    sql = "INSERT INTO loginCache (encryptedData, lastLoginDate, siteId, userId) VALUES (?,?,?,?)";
                    statement = db.compileStatement(sql);
                    statement.clearBindings();
                    parameterIndex = 1;
                    statement.bindBlob(parameterIndex++, data);
                    statement.bindString(parameterIndex++, now);
                    statement.bindString(parameterIndex++, siteId);
                    statement.bindString(parameterIndex++, userId);

                    resultCount = statement.executeInsert();
                }

                db.setTransactionSuccessful();
            } catch (Exception e) {
                KLog.e(e);
            } finally {
                db.endTransaction();
                db.close();
            }
            return resultCount == 1 ? true : false;
        }
    }

    /**
     * Live list that loadSiteList refills in place, so callers holding it see the reload.
     */
    public List<Site> getSiteList() {
        return siteList;
    }

    /**
     * Replaces siteList with the stored sites sorted by name. The list is cleared before the query
     * runs, so an exception leaves it empty or partly filled.
     */
    public void loadSiteList() {
        synchronized (this) {
            SQLiteDatabase db = getReadableDatabase();
            try {
                siteList.clear();
                String sql = "SELECT siteId, encryptedData, accentColor, backgroundColor, disableColor, tabBarColor, textColor, themeColor FROM site ORDER BY name";
                Cursor c = db.rawQuery(sql, null);
                while (c.moveToNext()) {
                    Site item = new Site(c);
                    siteList.add(item);
                }
                c.close();
            } catch (Exception e) {
                KLog.e(e);
            } finally {
                db.close();
            }
        }
    }

    /**
     * Returns the first site row with this siteId, or null when there is none or the read fails.
     * The paths that return inside the try still close the database in finally.
     */
    public Site getSite(String siteId) {
        synchronized (this) {
            SQLiteDatabase db = getReadableDatabase();
            try {
                String sql = "SELECT siteId, encryptedData, accentColor, backgroundColor, disableColor, tabBarColor, textColor, themeColor FROM site WHERE siteId=? ORDER BY name";
                Cursor c = db.rawQuery(sql, new String[]{siteId});
                if (c.moveToNext()) {
                    Site site = new Site(c);
                    c.close();
                    return site;
                }
                c.close();
                return null;
            } catch (Exception e) {
                KLog.e(e);
            } finally {
                db.close();
            }
            return null;
        }
    }

    /**
     * Writes the site, keyed by siteId. An existing siteId gets new data, name, updateDate and the
     * six colour fields, while insertDate and lastAccessDate stay as they were. A new siteId is
     * inserted with insertDate, lastAccessDate and updateDate all set to now. The display name
     * comes from option, the id and colours from site, and the payload from data.
     */
    public boolean upsertSite(byte[] data, Site site, LMSOption option) {
        synchronized (this) {
            long resultCount = 0;
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                String sql = "SELECT COUNT(*) FROM site WHERE siteId=?";
                SQLiteStatement statement = db.compileStatement(sql);
                statement.clearBindings();
                int parameterIndex = 1;
                statement.bindString(parameterIndex++, site.getSiteId());
                String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

                if (statement.simpleQueryForLong() > 0) {
                    // This site is already existing. Then update it.
                    sql = "UPDATE site SET encryptedData=?, name=?, updateDate=?, accentColor=?, backgroundColor=?, disableColor=?, tabBarColor=?, textColor=?, themeColor=? WHERE siteId=?";
                    statement = db.compileStatement(sql);

                    statement.clearBindings();
                    parameterIndex = 1;

                    statement.bindBlob(parameterIndex++, data);
                    statement.bindString(parameterIndex++, option.getSiteName());
                    statement.bindString(parameterIndex++, now);

                    statement.bindString(parameterIndex++, site.getAccentColor());
                    statement.bindString(parameterIndex++, site.getBackgroundColor());
                    statement.bindString(parameterIndex++, site.getDisableColor());
                    statement.bindString(parameterIndex++, site.getTabBarColor());
                    statement.bindString(parameterIndex++, site.getTextColor());
                    statement.bindString(parameterIndex++, site.getThemeColor());

                    // siteId is bound last because it belongs to the WHERE clause, after the nine
                    // SET values.
                    statement.bindString(parameterIndex++, site.getSiteId());
                    resultCount = statement.executeUpdateDelete();
                    KLog.e(resultCount + " " + sql);
                } else {
                    // This site is not existing. Then insert it.
                    sql = "INSERT INTO site (encryptedData, insertDate, lastAccessDate, name, updateDate, userId, accentColor, backgroundColor, disableColor, siteId, tabBarColor, textColor, themeColor) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
                    KLog.e(option.toString());
                    statement = db.compileStatement(sql);

                    statement.clearBindings();
                    parameterIndex = 1;
                    statement.bindBlob(parameterIndex++, data);
                    statement.bindString(parameterIndex++, now);
                    statement.bindString(parameterIndex++, now);

                    statement.bindString(parameterIndex++, option.getSiteName());
                    statement.bindString(parameterIndex++, now);
                    // Site rows store a fixed literal as userId, not the logged-in user. Site
                    // queries in this class filter only by siteId.
                    statement.bindString(parameterIndex++, "BEAT_PLAYER_UNIVERSAL126791823");

                    statement.bindString(parameterIndex++, site.getAccentColor());
                    statement.bindString(parameterIndex++, site.getBackgroundColor());
                    statement.bindString(parameterIndex++, site.getDisableColor());
                    // Binding here follows the INSERT column list, where siteId sits between
                    // disableColor and tabBarColor. That differs from the colour order used by the
                    // UPDATE.
                    statement.bindString(parameterIndex++, site.getSiteId());
                    statement.bindString(parameterIndex++, site.getTabBarColor());
                    statement.bindString(parameterIndex++, site.getTextColor());
                    statement.bindString(parameterIndex++, site.getThemeColor());

                    resultCount = statement.executeInsert();
                    KLog.e(resultCount + " " + sql);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                KLog.e(e);
            } finally {
                db.endTransaction();
                db.close();
            }
            return resultCount >= 1 ? true : false;
        }
    }

    /**
     * Removes only the site row. Course, lecture and login rows with the same siteId are removed
     * by their own delete methods.
     */
    public boolean deleteSite(String siteId) {
        synchronized (this) {
            long resultCount = 0;
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                String deleteSql = "DELETE FROM site WHERE siteId=?";
                SQLiteStatement statement = db.compileStatement(deleteSql);
                statement.clearBindings();
                int parameterIndex = 1;
                statement.bindString(parameterIndex++, siteId);

                resultCount = statement.executeUpdateDelete();

                db.setTransactionSuccessful();
            } catch (Exception e) {
                KLog.e(e);
            } finally {
                db.endTransaction();
                db.close();
            }
            return resultCount >= 1 ? true : false;
        }
    }

    /**
     * Stores course JSON under the key siteId_courseId_userId; for example, s1, c9 and u7 give
     * "s1_c9_u7". A second put with the same key replaces the first. Reads look up the key with
     * their resolved userId, so an entry added for one user is not seen when reading for another.
     */
    public void addCourseCache(String siteId, String courseId, String userId, JSONObject cache) {
        String key = siteId + "_" + courseId + "_" + userId;
        mCourseCache.put(key, cache);
    }

    private JSONObject getCourseCache(String siteId, String courseId, String userId) {
        String key = siteId + "_" + courseId + "_" + userId;
        return mCourseCache.get(key);
    }

    /**
     * Empties the course map, so later course reads rebuild Course objects from the database rows.
     */
    public void resetCourseCache() {
        mCourseCache.clear();
    }

    public List<Course> getCourseList() {
        return courseList;
    }

    /**
     * Live list that loadCourseList and updateCourseFilterResult refill in place.
     */
    public List<Course> getFilteredCourseList() {
        return filteredCourseList;
    }

    /**
     * Rebuilds filteredCourseList from courseList in memory, without a query. A null query copies
     * the whole list. Otherwise names are matched case-insensitively as substrings, so "bio"
     * matches "Microbiology", and an empty query matches every course.
     */
    public void updateCourseFilterResult(String query) {
        filteredCourseList.clear();
        if (query == null)
            filteredCourseList.addAll(courseList);
        else {
            for (Course course : courseList) {
                if (course.getCourseName().toLowerCase().contains(query.toLowerCase()))
                    filteredCourseList.add(course);
            }
        }
    }

    /**
     * Returns the courseId and siteId of the site's course rows across all users, so a course
     * stored for two users appears twice.
     */
    public List<CourseIdentity> loadCourseIdList(String siteId) {
        synchronized (this) {
            SQLiteDatabase db = getReadableDatabase();
            List<CourseIdentity> courseIdList = new ArrayList<CourseIdentity>();

            try {
                String sql = "SELECT courseId, siteId FROM course WHERE siteId=?";
                Cursor c = db.rawQuery(sql, new String[]{siteId});
                while (c.moveToNext()) {
                    CourseIdentity item = new CourseIdentity(c);
                    courseIdList.add(item);
                }
                c.close();
            } catch (Exception e) {
                KLog.e(e);
            } finally {
                db.close();
            }

            return courseIdList;
        }
    }

    /**
     * Refills courseList and filteredCourseList for one site and user. A null userId falls back to
     * the value stored under "last_uid_" + siteId, then to "sample". For each row, the courseId is
     * looked up in the course cache: a hit builds the Course from the cached JSON, a miss builds
     * it from the cursor row.
     */
    public void loadCourseList(String siteId, String userId) {
        synchronized (this) {
            SQLiteDatabase db = getReadableDatabase();

            try {
                // Both lists are cleared before the query, so an exception leaves them equal and
                // either empty or partial.
                courseList.clear();
                filteredCourseList.clear();

                if (userId == null) {
                    String key = "last_uid_" + siteId;
                    userId = KKeyValueStore.getString(key);
                }

                if (userId == null)
                    userId = "sample";

                // Only courses stored for the resolved user are read, so other users' courses on
                // the same site are left out.
                String sql = "SELECT encryptedData, name, courseId, siteId FROM course WHERE siteId=? AND userId=?";

                Cursor c = db.rawQuery(sql, new String[]{siteId, userId});
                while (c.moveToNext()) {
                    String courseId = c.getString(c.getColumnIndex(CourseIdColumn));

                    JSONObject courseCache = getCourseCache(siteId, courseId, userId);
                    if (courseCache != null) {
                        Course item = new Course(courseCache);
                        courseList.add(item);
                        filteredCourseList.add(item);
                    } else {
                        Course item = new Course(c);
                        courseList.add(item);
                        filteredCourseList.add(item);
                    }
                }
                c.close();
            } catch (Exception e) {
                KLog.e(e);
            } finally {
                db.close();
            }
        }
    }

    /**
     * Returns a new list and leaves courseList alone. A null userId takes the stored last user id
     * for the site; unlike loadCourseList, there is no "sample" step after that.
     */
    public List<Course> getCourseList(String siteId, String userId) {
        synchronized (this) {
            SQLiteDatabase db = getReadableDatabase();
            List<Course> courseList = new ArrayList<Course>();

            if (userId == null) {
                String key = "last_uid_" + siteId;
                userId = KKeyValueStore.getString(key);
            }

            try {
                String sql = "SELECT encryptedData, name, courseId, siteId FROM course WHERE siteId=? AND userId=?";
                Cursor c = db.rawQuery(sql, new String[]{siteId, userId});
                while (c.moveToNext()) {
                    String courseId = c.getString(c.getColumnIndex("courseId"));

                    JSONObject courseCache = getCourseCache(siteId, courseId, userId);
                    if (courseCache != null) {
                        Course item = new Course(courseCache);
                        courseList.add(item);
                    } else {
                        Course item = new Course(c);
                        courseList.add(item);
                    }
                }
                c.close();
            } catch (Exception e) {
                KLog.e(e);
            } finally {
                db.close();
            }

            return courseList;
        }
    }

    /**
     * Returns one course for the site, user and course id, or null when no row exists or the read
     * fails. The cache is checked only after the row is found, so a course that is cached but no
     * longer in the table returns null.
     */
    public Course getCourse(String siteId, String courseId, String userId) {
        synchronized (this) {
            SQLiteDatabase db = getReadableDatabase();
            try {
                if (userId == null) {
                    String key = "last_uid_" + siteId;
                    userId = KKeyValueStore.getString(key);
                }

                if (userId == null)
                    userId = "sample";

                String sql = "SELECT encryptedData, name, courseId, siteId FROM course WHERE siteId=? AND userId=? AND courseId=?";

                Cursor c = db.rawQuery(sql, new String[]{siteId, userId, courseId});

                if (c.moveToNext()) {
                    JSONObject courseCache = getCourseCache(siteId, courseId, userId);

                    if (courseCache != null) {
                        Course course = new Course(courseCache);
                        c.close();
                        return course;
                    } else {
                        Course course = new Course(c);
                        c.close();
                        return course;
                    }
                }

                c.close();
                return null;
            } catch (Exception e) {
                KLog.e(e);
            } finally {
                db.close();
            }
            return null;
        }
    }

    /**
     * Writes the course for the resolved user: it updates when a row with this site, course and
     * user exists, and inserts otherwise. The update refreshes data, name and updateDate and keeps
     * the other dates; the insert sets all three dates to now. The course cache is not touched
     * here, so a cached JSON entry still wins on reads.
     */
    public boolean upsertCourse(byte[] data, Course course, String userId) {
        synchronized (this) {
            long resultCount = 0;
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                if (userId == null) {
                    String key = "last_uid_" + course.getSiteId();
                    userId = KKeyValueStore.getString(key);
                }

                if (userId == null)
                    userId = "sample";

                String sql = "SELECT COUNT(*) FROM course WHERE siteId=? AND courseId=? AND userId=?";

                SQLiteStatement statement = db.compileStatement(sql);
                statement.clearBindings();
                int parameterIndex = 1;
                statement.bindString(parameterIndex++, course.getSiteId());
                statement.bindString(parameterIndex++, course.getCourseId());
                statement.bindString(parameterIndex++, userId);
                String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

                long count = statement.simpleQueryForLong();
                if (count > 0) {
                    if (PRINT_LOG)
                        KLog.e("UPDATE COURSE " + count);

                    sql = "UPDATE course SET encryptedData=?, name=?, updateDate=? WHERE siteId=? AND courseId=? AND userId=?";
                    statement = db.compileStatement(sql);

                    statement.clearBindings();
                    parameterIndex = 1;

                    statement.bindBlob(parameterIndex++, data);
                    statement.bindString(parameterIndex++, course.getCourseName());
                    statement.bindString(parameterIndex++, now);

                    statement.bindString(parameterIndex++, course.getSiteId());
                    statement.bindString(parameterIndex++, course.getCourseId());
                    statement.bindString(parameterIndex++, userId);
                    resultCount = statement.executeUpdateDelete();
                } else {
                    if (PRINT_LOG)
                        KLog.e("INSERT COURSE");

                    sql = "INSERT INTO course (encryptedData, insertDate, lastAccessDate, name, updateDate, userId, courseId, siteId) VALUES (?,?,?,?,?,?,?,?)";
                    statement = db.compileStatement(sql);
                    statement.clearBindings();
                    parameterIndex = 1;
                    statement.bindBlob(parameterIndex++, data);
                    statement.bindString(parameterIndex++, now);
                    statement.bindString(parameterIndex++, now);

                    statement.bindString(parameterIndex++, course.getCourseName());
                    statement.bindString(parameterIndex++, now);
                    statement.bindString(parameterIndex++, userId);

                    statement.bindString(parameterIndex++, course.getCourseId());
                    statement.bindString(parameterIndex++, course.getSiteId());

                    resultCount = statement.executeInsert();
                }

                db.setTransactionSuccessful();
            } catch (Exception e) {
                KLog.e(e);
            } finally {
                db.endTransaction();
                db.close();
            }
            return resultCount >= 1 ? true : false;
        }
    }

    /**
     * Deletes the course row for the site, course and resolved user. The userId
     * "delete_without_login" switches to a query without the user clause, which removes that
     * course for all users.
     */
    public boolean deleteCourse(String siteId, String courseId, String userId) {
        synchronized (this) {
            long resultCount = 0;
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                if (userId == null) {
                    String key = "last_uid_" + siteId;
                    userId = KKeyValueStore.getString(key);
                }

                if (userId == null)
                    userId = "sample";

                String deleteSql = "DELETE FROM course WHERE siteId=? AND courseId=? AND userId=?";
                if (userId.equals("delete_without_login")) {
                    deleteSql = "DELETE FROM course WHERE siteId=? AND courseId=?";
                }
                SQLiteStatement statement = db.compileStatement(deleteSql);

                statement.clearBindings();
                int parameterIndex = 1;

                statement.bindString(parameterIndex++, siteId);
                statement.bindString(parameterIndex++, courseId);
                // The binds must match the chosen SQL: two placeholders for the sentinel query and
                // three otherwise. Binding a third index on the two-placeholder statement would
                // throw.
                if (!userId.equals("delete_without_login")) {
                    statement.bindString(parameterIndex++, userId);
                }

                resultCount = statement.executeUpdateDelete();

                db.setTransactionSuccessful();
            } catch (Exception e) {
                KLog.e(e);
            } finally {
                db.endTransaction();
                db.close();
            }
            return resultCount >= 1 ? true : false;
        }
    }

    /**
     * Builds the key as siteId_courseId_lectureId_userId; for example, s1, c9, L3 and u7 give
     * "s1_c9_L3_u7". The userId is the caller's resolved id, not a value read from the row.
     */
    private void addLectureCache(String siteId, String courseId, String lectureId, String userId, Lecture cache) {
        String key = siteId + "_" + courseId + "_" + lectureId + "_" + userId;
        mLectureCache.put(key, cache);
    }

    private Lecture getLectureCache(String siteId, String courseId, String lectureId, String userId) {
        String key = siteId + "_" + courseId + "_" + lectureId + "_" + userId;
        return mLectureCache.get(key);
    }

    /**
     * Clears the cached lectures, so the next reads build fresh Lecture objects from rows and
     * cache those instead.
     */
    public void resetLectureCache() {
        mLectureCache.clear();
    }

    public List<Lecture> getLectureList() {
        return lectureList;
    }

    public List<Lecture> getFilteredLectureList() {
        return filteredLectureList;
    }

    /**
     * Runs a caller-built lecture query with its arguments and refills filteredList. The query
     * must select siteId, courseId and lectureId because they form the cache key. Cached rows are
     * added as the cached object; the rest are built from the cursor and cached. The user id is
     * resolved from the login, then the stored last user of the current site, then "sample", and
     * is used only for the cache key.
     */
    private void updateLectureFilterResult(String query, String[] queryArgs, List<Lecture> filteredList) {
        synchronized (this) {
            filteredList.clear();
            SQLiteDatabase db = getReadableDatabase();

            try {
                filteredList.clear();

                String userId = LoginManager.getInstance().getUserId();

                if (userId == null) {
                    String key = "last_uid_" + SiteManager.currentSiteId();
                    userId = KKeyValueStore.getString(key);
                }

                if (userId == null)
                    userId = "sample";

                // The query and its argument count come from the caller, so each public filter
                // method must supply one bind value per placeholder in its SQL.
                Cursor c = db.rawQuery(query, queryArgs);
                while (c.moveToNext()) {
                    String siteId = c.getString(c.getColumnIndex(SiteIdColumn));
                    String courseId = c.getString(c.getColumnIndex(CourseIdColumn));
                    String lectureId = c.getString(c.getColumnIndex(LectureIdColumn));

                    Lecture lectureCache = getLectureCache(siteId, courseId, lectureId, userId);
                    if (lectureCache != null) {
                        filteredList.add(lectureCache);
                    } else {
                        Lecture item = new Lecture(c);
                        filteredList.add(item);
                        // getInstance() returns this same singleton, so this is an ordinary call
                        // on the current object under the lock already held.
                        getInstance().addLectureCache(item.getSiteId(), item.getCourseId(), item.getLectureId(), userId, item);
                    }
                }
                c.close();
            } catch (Exception e) {
                KLog.e(e);
            } finally {
                db.close();
            }
        }
    }

    /**
     * Collects the lectures of the selected site and course whose names contain query, in [order].
     * The query is wrapped as %query% for LIKE, which SQLite matches without regard to ASCII case.
     * A % or _ inside query acts as a wildcard, and a null query becomes the text "null" through
     * string concatenation.
     */
    public void updateLectureOfCourseFilterResult(String query) {
        String siteId = SiteManager.getInstance().getSelectedSite().getSiteId();
        String courseId = CourseManager.getInstance().getSelectedCourse().getCourseId();

        String userId = LoginManager.getInstance().getUserId();

        if (userId == null) {
            String key = "last_uid_" + siteId;
            userId = KKeyValueStore.getString(key);
        }

        if (userId == null)
            userId = "sample";

        String sql = "SELECT encryptedData, name, courseId, siteId, favorite, downloaded, lectureId, [order] FROM lecture WHERE siteId=? AND courseId=? AND userId=? AND name LIKE ? ORDER BY [order]";
        updateLectureFilterResult(sql, new String[]{siteId, courseId, userId, "%" + query + "%"}, filteredLectureList);
    }

    public List<Lecture> getFavoriteLectureList() {
        return favoriteLectureList;
    }

    public List<Lecture> getDownloadedLectureList() {
        return downloadedLectureList;
    }

    /**
     * Loads one page of lectures for the site, course and resolved user into lectureList. Position
     * 0 clears the list and later positions append, so pages must be requested in order. With
     * FETCH_COUNT 14, position 28 reads rows 29 to 42 by [order]. Returns the number of rows
     * added, so fewer than FETCH_COUNT means the last page; on an exception it returns the count
     * reached so far.
     */
    public int loadLectureList(String siteId, String courseId, String userId, int position) {
        synchronized (this) {
            int result = 0;
            SQLiteDatabase db = getReadableDatabase();
            try {
                if (position == 0)
                    lectureList.clear();

                if (userId == null) {
                    String key = "last_uid_" + siteId;
                    userId = KKeyValueStore.getString(key);
                }

                if (userId == null)
                    userId = "sample";

                // FETCH_COUNT and position are ints written into the SQL text, while the string
                // ids go through bind arguments.
                String sql = "SELECT encryptedData, name, courseId, siteId, favorite, downloaded, lectureId, [order] FROM lecture WHERE siteId=? AND courseId=? AND userId=? ORDER BY [order] ASC LIMIT " + FETCH_COUNT + " OFFSET " + position;
                Cursor c = db.rawQuery(sql, new String[]{siteId, courseId, userId});
                while (c.moveToNext()) {
                    String lectureId = c.getString(c.getColumnIndex(LectureIdColumn));

                    // A cached row is added as the cached object itself, so changes made through
                    // that object appear in every list that holds it.
                    Lecture lecture = getLectureCache(siteId, courseId, lectureId, userId);
                    if (lecture != null) {
                        lectureList.add(lecture);
                    } else {
                        lecture = new Lecture(c);
                        lectureList.add(lecture);
                        getInstance().addLectureCache(lecture.getSiteId(), lecture.getCourseId(), lecture.getLectureId(), userId, lecture);
                    }
                    ++result;
                }
                c.close();
            } catch (Exception e) {
                KLog.e(e);
            } finally {
                db.close();
            }

            return result;
        }
    }

    /**
     * Returns the course's lectures for the resolved user in [order]. Returns null rather than an
     * empty list when nothing was read. The query sorts on [order] without selecting it.
     */
    public List<Lecture> getLectureListOf(String siteId, String courseId, String userId) {
        synchronized (this) {
            SQLiteDatabase db = getReadableDatabase();
            List<Lecture> lectureList = new ArrayList<Lecture>();

            try {
                if (userId == null) {
                    String key = "last_uid_" + siteId;
                    userId = KKeyValueStore.getString(key);
                }

                if (userId == null)
                    userId = "sample";

                String sql = "SELECT encryptedData, name, courseId, siteId, favorite, downloaded, lectureId FROM lecture WHERE siteId=? AND courseId=? AND userId=? ORDER BY [order] ASC";
                Cursor c = db.rawQuery(sql, new String[]{siteId, courseId, userId});
                while (c.moveToNext()) {
                    String lectureId = c.getString(c.getColumnIndex(LectureIdColumn));

                    Lecture lecture = getLectureCache(siteId, courseId, lectureId, userId);
                    if (lecture != null) {
                        lectureList.add(lecture);
                    } else {
                        lecture = new Lecture(c);
                        lectureList.add(lecture);
                        getInstance().addLectureCache(lecture.getSiteId(), lecture.getCourseId(), lecture.getLectureId(), userId, lecture);
                    }
                }
                c.close();
            } catch (Exception e) {
                KLog.e(e);
            } finally {
                db.close();
            }

            if (lectureList.size() > 0)
                return lectureList;

            return null;
        }
    }

    /**
     * Returns the id, sample flag and name of the course's lectures for the given user. A null
     * userId is not resolved: the query is skipped and an empty list is returned.
     */
    public List<LectureIdentity> getLectureIdentityListOf(String siteId, String courseId, String userId) {
        synchronized (this) {
            SQLiteDatabase db = getReadableDatabase();
            List<LectureIdentity> lectureList = new ArrayList<LectureIdentity>();

            if (userId != null) {
                try {
                    String sql = "SELECT courseId, siteId, lectureId, isSample, name FROM lecture WHERE siteId=? AND courseId=? AND userId=? ORDER BY [order] ASC";
                    Cursor c = db.rawQuery(sql, new String[]{siteId, courseId, userId});

                    while (c.moveToNext()) {
                        LectureIdentity identity = new LectureIdentity(c);
                        lectureList.add(identity);
                    }
                    c.close();
                } catch (Exception e) {
                    KLog.e(e);
                } finally {
                    db.close();
                }
            }
            return lectureList;
        }
    }

    /**
     * Returns the course's lectures for all users, because the query has no userId clause, or null
     * when there are none. The resolved current user still forms the cache key. If two users store
     * the same lectureId, the second row hits the entry cached from the first, and the list holds
     * that object twice.
     */
    public List<Lecture> getLectureListOf(String siteId, String courseId) {
        synchronized (this) {
            SQLiteDatabase db = getReadableDatabase();
            List<Lecture> lectureList = new ArrayList<Lecture>();

            try {
                String userId = LoginManager.getInstance().getUserId();

                if (userId == null) {
                    String key = "last_uid_" + siteId;
                    userId = KKeyValueStore.getString(key);
                }

                if (userId == null)
                    userId = "sample";

                // Without a userId clause, lectures stored for any user of the site and course
                // come back.
                String sql = "SELECT encryptedData, name, courseId, siteId, favorite, downloaded, lectureId FROM lecture WHERE siteId=? AND courseId=? ORDER BY [order] ASC";
                Cursor c = db.rawQuery(sql, new String[]{siteId, courseId});
                while (c.moveToNext()) {
                    String lectureId = c.getString(c.getColumnIndex(LectureIdColumn));

                    Lecture lecture = getLectureCache(siteId, courseId, lectureId, userId);
                    if (lecture != null) {
                        lectureList.add(lecture);
                    } else {
                        lecture = new Lecture(c);
                        lectureList.add(lecture);
                        getInstance().addLectureCache(lecture.getSiteId(), lecture.getCourseId(), lecture.getLectureId(), userId, lecture);
                    }
                }
                c.close();
            } catch (Exception e) {
                KLog.e(e);
            } finally {
                db.close();
            }

            if (lectureList.size() > 0)
                return lectureList;
            else
                return null;
        }
    }

    /**
     * Returns identity rows of the course across all users, in [order], and an empty list rather
     * than null when nothing matches.
     */
    public List<LectureIdentity> getLectureIdentityListOf(String siteId, String courseId) {
        synchronized (this) {
            SQLiteDatabase db = getReadableDatabase();
            List<LectureIdentity> lectureList = new ArrayList<LectureIdentity>();

            try {
                String sql = "SELECT courseId, siteId, lectureId, isSample, name FROM lecture WHERE siteId=? AND courseId=? ORDER BY [order] ASC";
                Cursor c = db.rawQuery(sql, new String[]{siteId, courseId});

                while (c.moveToNext()) {
                    LectureIdentity identity = new LectureIdentity(c);
                    lectureList.add(identity);
                }
                c.close();
            } catch (Exception e) {
                KLog.e(e);
            } finally {
                db.close();
            }
            return lectureList;
        }
    }

    /**
     * Returns one lecture for the site, course, lecture and resolved user, or null when no row
     * matches or an exception occurs. The row must exist before the cache is checked; on a cache
     * miss, the newly built Lecture is cached.
     */
    public Lecture getLecture(String siteId, String courseId, String lectureId, String userId) {
        synchronized (this) {
            Lecture result = null;
            SQLiteDatabase db = getReadableDatabase();
            try {
                if (userId == null) {
                    String key = "last_uid_" + siteId;
                    userId = KKeyValueStore.getString(key);
                }

                if (userId == null)
                    userId = "sample";

                String sql = "SELECT encryptedData, name, courseId, siteId, favorite, downloaded FROM lecture WHERE siteId=? AND courseId=? AND userId=? AND lectureId=?";
                Cursor c = db.rawQuery(sql, new String[]{siteId, courseId, userId, lectureId});

                if (c.moveToNext()) {
                    result = getLectureCache(siteId, courseId, lectureId, userId);
                    if (result != null) {
                        c.close();
                        return result;
                    }

                    result = new Lecture(c);
                    getInstance().addLectureCache(result.getSiteId(), result.getCourseId(), result.getLectureId(), userId, result);
                    c.close();
                }
            } catch (Exception e) {
                // The early return still runs the finally close before the null reaches the
                // caller.
                KLog.e(e);
                return null;
            } finally {
                db.close();
            }

            return result;
        }
    }

    /**
     * Looks up the lecture named by URLParser's last parsed site, course, lecture and user ids. If
     * any of the four is null or empty, it returns null without touching the database.
     */
    public Lecture getLectureFromParsingResult() {
        String siteId = URLParser.getInstance().lastQuerySiteId;
        String courseId = URLParser.getInstance().lastQueryCourseId;
        String lectureId = URLParser.getInstance().lastQueryLectureId;
        String userId = URLParser.getInstance().lastQueryUserId;

        if (siteId != null && !siteId.isEmpty() &&
                courseId != null && !courseId.isEmpty() &&
                lectureId != null && !lectureId.isEmpty() &&
                userId != null && !userId.isEmpty()) {
            return getLecture(siteId, courseId, lectureId, userId);
        }
        return null;
    }

    public List<Lecture> getFilteredFavoriteLectureList() {
        return filteredFavoriteLectureList;
    }

    /**
     * Collects the selected site's favorite lectures whose names contain query, for the resolved
     * user. They are sorted by courseId and then [order], so each course's lectures stay together.
     * The matches replace filteredFavoriteLectureList.
     */
    public void updateFavoriteLectureOfSiteFilterResult(String query) {
        String siteId = SiteManager.getInstance().getSelectedSite().getSiteId();
        String userId = LoginManager.getInstance().getUserId();
        if (userId == null) {
            String key = "last_uid_" + siteId;
            userId = KKeyValueStore.getString(key);
        }

        if (userId == null)
            userId = "sample";

        String sql = "SELECT encryptedData, name, courseId, siteId, favorite, downloaded, lectureId, [order] FROM lecture WHERE siteId=? AND userId=? AND name LIKE ? AND favorite=1 ORDER BY courseId, [order]";
        updateLectureFilterResult(sql, new String[]{siteId, userId, "%" + query + "%"}, filteredFavoriteLectureList);
    }

    /**
     * Works like the site form but is limited to the selected course and sorted by [order] only.
     * It writes to the same filteredFavoriteLectureList, so the last call of either form decides
     * the list's contents.
     */
    public void updateFavoriteLectureOfCourseFilterResult(String query) {
        String siteId = SiteManager.getInstance().getSelectedSite().getSiteId();
        String courseId = CourseManager.getInstance().getSelectedCourse().getCourseId();
        String userId = LoginManager.getInstance().getUserId();
        if (userId == null) {
            String key = "last_uid_" + siteId;
            userId = KKeyValueStore.getString(key);
        }

        if (userId == null)
            userId = "sample";

        String sql = "SELECT encryptedData, name, courseId, siteId, favorite, downloaded, lectureId, [order] FROM lecture WHERE siteId=? AND courseId=? AND userId=? AND name LIKE ? AND favorite=1 ORDER BY [order]";

        updateLectureFilterResult(sql, new String[]{siteId, courseId, userId, "%" + query + "%"}, filteredFavoriteLectureList);
    }

    /**
     * Pages favorite lectures across the whole site into favoriteLectureList, clearing it at
     * position 0. The user comes from LoginManager and falls straight back to "sample", skipping
     * the stored last user id that the course form checks. Rows sort by [order] alone, so lectures
     * of different courses interleave by their order values.
     */
    public int loadFavoriteLectureList(String siteId, int position) {
        synchronized (this) {
            int result = 0;
            SQLiteDatabase db = getReadableDatabase();
            try {
                if (position == 0)
                    favoriteLectureList.clear();

                String userId = LoginManager.getInstance().getUserId();

                if (userId == null)
                    userId = "sample";

                String sql = "SELECT encryptedData, name, courseId, siteId, favorite, downloaded, lectureId FROM lecture WHERE siteId=? AND favorite=1 AND userId=? ORDER BY [order] ASC LIMIT " + FETCH_COUNT + " OFFSET " + position;
                Cursor c = db.rawQuery(sql, new String[]{siteId, userId});
                while (c.moveToNext()) {
                    // courseId differs from row to row here, so it is read from the cursor to
                    // build the cache key.
                    String courseId = c.getString(c.getColumnIndex(CourseIdColumn));
                    String lectureId = c.getString(c.getColumnIndex(LectureIdColumn));

                    Lecture lecture = getLectureCache(siteId, courseId, lectureId, userId);
                    if (lecture != null) {
                        favoriteLectureList.add(lecture);
                    } else {
                        lecture = new Lecture(c);
                        favoriteLectureList.add(lecture);
                        getInstance().addLectureCache(lecture.getSiteId(), lecture.getCourseId(), lecture.getLectureId(), userId, lecture);
                    }

                    ++result;
                }
                c.close();
            } catch (Exception e) {
                KLog.e(e);
            } finally {
                db.close();
            }

            return result;
        }
    }

    /**
     * Course-scoped page of favorites. It shares favoriteLectureList and the position rule with
     * the site form, so calling both forms without a position 0 call in between puts both sets of
     * rows in one list.
     */
    public int loadFavoriteLectureList(String siteId, String courseId, int position) {
        synchronized (this) {
            int result = 0;
            SQLiteDatabase db = getReadableDatabase();
            try {
                if (position == 0)
                    favoriteLectureList.clear();

                String userId = LoginManager.getInstance().getUserId();

                if (userId == null) {
                    String key = "last_uid_" + siteId;
                    userId = KKeyValueStore.getString(key);
                }

                if (userId == null)
                    userId = "sample";

                String sql = "SELECT encryptedData, name, courseId, siteId, favorite, downloaded, lectureId FROM lecture WHERE siteId=? AND courseId=? AND userId=? AND favorite=1 ORDER BY [order] ASC LIMIT " + FETCH_COUNT + " OFFSET " + position;
                Cursor c = db.rawQuery(sql, new String[]{siteId, courseId, userId});
                while (c.moveToNext()) {
                    String lectureId = c.getString(c.getColumnIndex(LectureIdColumn));

                    Lecture lecture = getLectureCache(siteId, courseId, lectureId, userId);
                    if (lecture != null) {
                        favoriteLectureList.add(lecture);
                    } else {
                        lecture = new Lecture(c);
                        favoriteLectureList.add(lecture);
                        getInstance().addLectureCache(lecture.getSiteId(), lecture.getCourseId(), lecture.getLectureId(), userId, lecture);
                    }

                    ++result;
                }
                c.close();
            } catch (Exception e) {
                KLog.e(e);
            } finally {
                db.close();
            }

            return result;
        }
    }

    public List<Lecture> getFilteredDownloadedLectureList() {
        return filteredDownloadedLectureList;
    }

    /**
     * Collects the selected site's downloaded lectures whose names contain query into
     * filteredDownloadedLectureList, grouped by courseId and then [order].
     */
    public void updateDownloadedLectureOfSiteFilterResult(String query) {

        String siteId = SiteManager.getInstance().getSelectedSite().getSiteId();
        String userId = LoginManager.getInstance().getUserId();
        if (userId == null) {
            String key = "last_uid_" + siteId;
            userId = KKeyValueStore.getString(key);
        }

        if (userId == null)
            userId = "sample";

        String sql = "SELECT encryptedData, name, courseId, siteId, favorite, downloaded, lectureId, [order] FROM lecture WHERE siteId=? AND userId=? AND name LIKE ? AND downloaded=1 ORDER BY courseId, [order]";
        updateLectureFilterResult(sql, new String[]{siteId, userId, "%" + query + "%"}, filteredDownloadedLectureList);
    }

    /**
     * Course-scoped downloaded filter; it writes to the same list as the site form.
     */
    public void updateDownloadedLectureOfCourseFilterResult(String query) {
        String siteId = SiteManager.getInstance().getSelectedSite().getSiteId();
        String courseId = CourseManager.getInstance().getSelectedCourse().getCourseId();
        String userId = LoginManager.getInstance().getUserId();
        if (userId == null) {
            String key = "last_uid_" + siteId;
            userId = KKeyValueStore.getString(key);
        }

        if (userId == null)
            userId = "sample";

        String sql = "SELECT encryptedData, name, courseId, siteId, favorite, downloaded, lectureId, [order] FROM lecture WHERE siteId=? AND courseId=? AND userId=? AND name LIKE ? AND downloaded=1 ORDER BY [order]";
        updateLectureFilterResult(sql, new String[]{siteId, courseId, userId, "%" + query + "%"}, filteredDownloadedLectureList);
    }

    /**
     * Pages the site's lectures with downloaded=1 for the resolved user into
     * downloadedLectureList, clearing it at position 0. Unlike the site form for favorites, a
     * missing login falls back to the stored last user id before "sample".
     */
    public int loadDownloadedLectureList(String siteId, int position) {
        synchronized (this) {
            int result = 0;
            SQLiteDatabase db = getReadableDatabase();
            try {
                if (position == 0)
                    downloadedLectureList.clear();

                String userId = LoginManager.getInstance().getUserId();

                if (userId == null) {
                    String key = "last_uid_" + siteId;
                    userId = KKeyValueStore.getString(key);
                }

                if (userId == null)
                    userId = "sample";

                String sql = "SELECT encryptedData, name, courseId, siteId, favorite, downloaded, lectureId FROM lecture WHERE siteId=? AND downloaded=1 AND userId=? ORDER BY [order] ASC LIMIT " + FETCH_COUNT + " OFFSET " + position;
                Cursor c = db.rawQuery(sql, new String[]{siteId, userId});
                while (c.moveToNext()) {
                    String courseId = c.getString(c.getColumnIndex(CourseIdColumn));
                    String lectureId = c.getString(c.getColumnIndex(LectureIdColumn));

                    Lecture lecture = getLectureCache(siteId, courseId, lectureId, userId);
                    if (lecture != null) {
                        downloadedLectureList.add(lecture);
                    } else {
                        lecture = new Lecture(c);
                        downloadedLectureList.add(lecture);
                        getInstance().addLectureCache(lecture.getSiteId(), lecture.getCourseId(), lecture.getLectureId(), userId, lecture);
                    }

                    ++result;
                }
                c.close();
            } catch (Exception e) {
                KLog.e(e);
            } finally {
                db.close();
            }

            return result;
        }
    }

    /**
     * Course-scoped page of downloaded lectures in the shared downloadedLectureList. Returns the
     * number of rows added, with the same paging rule as loadLectureList.
     */
    public int loadDownloadedLectureList(String siteId, String courseId, int position) {
        synchronized (this) {
            int result = 0;
            SQLiteDatabase db = getReadableDatabase();
            try {
                if (position == 0)
                    downloadedLectureList.clear();

                String userId = LoginManager.getInstance().getUserId();

                if (userId == null) {
                    String key = "last_uid_" + siteId;
                    userId = KKeyValueStore.getString(key);
                }

                if (userId == null)
                    userId = "sample";

                String sql = "SELECT encryptedData, name, courseId, siteId, favorite, downloaded, lectureId FROM lecture WHERE siteId=? AND courseId=? AND userId=? AND downloaded=1 ORDER BY [order] ASC LIMIT " + FETCH_COUNT + " OFFSET " + position;
                Cursor c = db.rawQuery(sql, new String[]{siteId, courseId, userId});
                while (c.moveToNext()) {
                    String lectureId = c.getString(c.getColumnIndex(LectureIdColumn));

                    Lecture lecture = getLectureCache(siteId, courseId, lectureId, userId);
                    if (lecture != null) {
                        downloadedLectureList.add(lecture);
                    } else {
                        lecture = new Lecture(c);
                        downloadedLectureList.add(lecture);
                        getInstance().addLectureCache(lecture.getSiteId(), lecture.getCourseId(), lecture.getLectureId(), userId, lecture);
                    }

                    ++result;
                }
                c.close();
            } catch (Exception e) {
                KLog.e(e);
            } finally {
                db.close();
            }

            return result;
        }
    }

    /**
     * Upserts a lecture's metadata without writing encryptedData, keyed by site, course, lecture
     * and resolved user. It retries the whole transaction while the database is locked. On update,
     * the stored favorite flag is kept and copied onto the passed lecture. On insert, the row
     * starts with favorite 0 and downloaded 0.
     */
    public boolean upsertLectureIgnoreEncryptedData(JSONObject lectureInfo, Lecture lecture, String userId) {
        synchronized (this) {
            long resultCount = 0;
            SQLiteDatabase db = null;
            boolean needCheckWaiting = false;
            // Each pass redoes the whole transaction from a fresh handle. A locked database sleeps
            // 200 ms and tries again. Any other exception clears the flag and hits "continue",
            // which jumps to the loop test and ends the loop.
            do {
                try {
                    db = getWritableDatabase();
                    db.beginTransaction();
                    // userId is resolved on the first pass and stays non-null after that, so
                    // retries reuse the same value.
                    if (userId == null) {
                        String key = "last_uid_" + lecture.getSiteId();
                        userId = KKeyValueStore.getString(key);
                    }

                    if (userId == null)
                        userId = "sample";

                    String sql = "SELECT * FROM lecture WHERE siteId=? AND courseId=? AND lectureId=? AND userId=?";
                    SQLiteStatement statement = null;

                    // The string "true" in any letter case gives true; any other value leaves
                    // false.
                    boolean isSample = false;
                    if (lecture.getString("isSample") != null) {

                        if (lecture.getString("isSample").toLowerCase().equals("true")) {
                            isSample = true;
                        } else if (lecture.getString("isSample").toLowerCase().equals("false")) {
                            if (!"sample".equalsIgnoreCase(lecture.getPayId())) {
                                isSample = false;
                            }
                        }

                    } else {
                        isSample = false;
                    }

                    // This check runs after the string test, so a payId of "sample" wins over an
                    // explicit false. For example, isSample "FALSE" with payId "Sample" stores 1.
                    if ("sample".equalsIgnoreCase(lecture.getPayId()))
                        isSample = true;

                    String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
                    Cursor c = db.rawQuery(sql, new String[]{lecture.getSiteId(), lecture.getCourseId(), lecture.getLectureId(), userId});

                    // SELECT * reads the existing row so its favorite flag can be kept. If several
                    // rows match, the first row's flag is copied, and the UPDATE writes it to all
                    // of them.
                    if (c.moveToNext()) {
                        Lecture currentLecture = new Lecture(c);
                        c.close();
                        lecture.setFavorite(currentLecture.isFavorite() ? 1 : 0);
                        // The cache entry is replaced before the write runs, so it holds this
                        // lecture even if the statement throws and the transaction rolls back.
                        addLectureCache(lecture.getSiteId(), lecture.getCourseId(), lecture.getLectureId(), userId, lecture);

                        sql = "UPDATE lecture SET name=?, updateDate=?, isSample=?, [order]=?, favorite=? WHERE siteId=? AND courseId=? AND lectureId=? AND userId=?";

                        statement = db.compileStatement(sql);
                        statement.clearBindings();
                        int parameterIndex = 1;

                        statement.bindString(parameterIndex++, lecture.getLectureName());
                        statement.bindString(parameterIndex++, now);
                        statement.bindLong(parameterIndex++, (isSample ? 1 : 0));
                        statement.bindString(parameterIndex++, lecture.getOrder());
                        // favorite is bound from the stored row rather than the passed lecture, so
                        // a favorite set earlier survives a metadata refresh.
                        statement.bindLong(parameterIndex++, (currentLecture.isFavorite() ? 1 : 0));

                        statement.bindString(parameterIndex++, lecture.getSiteId());
                        statement.bindString(parameterIndex++, lecture.getCourseId());
                        statement.bindString(parameterIndex++, lecture.getLectureId());
                        statement.bindString(parameterIndex++, userId);

                        resultCount = statement.executeUpdateDelete();
                        statement.close();

                        if (PRINT_LOG)
                            KLog.w("UPDATE LECTURE IGNORE ENCRYPTED DATA " + lecture.getLectureName() + " done with " + resultCount);

                    } else {
                        // A new lecture is cached as passed, then inserted with favorite 0 and
                        // downloaded 0; the trailing 0 in VALUES is a literal, not a bind.
                        addLectureCache(lecture.getSiteId(), lecture.getCourseId(), lecture.getLectureId(), userId, lecture);
                        sql = "INSERT INTO lecture (insertDate, lastAccessDate, name, updateDate, userId, favorite, isSample, lectureId, courseId, siteId, [order], downloaded) VALUES (?,?,?,?,?,?,?,?,?,?,?,0)";
                        statement = db.compileStatement(sql);
                        statement.clearBindings();
                        int parameterIndex = 1;
                        statement.bindString(parameterIndex++, now);
                        statement.bindString(parameterIndex++, now);

                        statement.bindString(parameterIndex++, lecture.getLectureName());
                        statement.bindString(parameterIndex++, now);
                        statement.bindString(parameterIndex++, userId);

                        statement.bindLong(parameterIndex++, 0);
                        statement.bindLong(parameterIndex++, (isSample ? 1 : 0));

                        statement.bindString(parameterIndex++, lecture.getLectureId());
                        statement.bindString(parameterIndex++, lecture.getCourseId());
                        statement.bindString(parameterIndex++, lecture.getSiteId());
                        // A null order is stored as "0", which INTEGER affinity turns into 0, so
                        // such lectures sort ahead of those with positive order values.
                        if (lecture.getOrder() != null)
                            statement.bindString(parameterIndex++, lecture.getOrder());
                        else
                            statement.bindString(parameterIndex++, "0");

                        resultCount = statement.executeInsert();

                        statement.close();

                        if (PRINT_LOG)
                            KLog.w("INSERT LECTURE IGNORE ENCRYPTED DATA " + lecture.getLectureName() + " done with " + resultCount + ", " + userId);
                    }

                    db.setTransactionSuccessful();
                    needCheckWaiting = false;
                } catch (SQLiteDatabaseLockedException e) {
                    needCheckWaiting = true;

                    try {
                        // Waits 200 ms after the lock error. An interrupt during the wait is
                        // swallowed and the loop tries again.
                        Thread.sleep(200);
                    } catch (Exception ex) {
                    }
                } catch (Exception e) {
                    KLog.e(e);
                    needCheckWaiting = false;
                    continue;
                } finally {
                    // Same cleanup as deleteLoginCache: roll back if a transaction is still open,
                    // close the handle, and let the next pass reopen it.
                    if (db != null) {
                        if (db.inTransaction()) {
                            db.endTransaction();
                        }
                        if (db.isOpen()) {
                            db.close();
                        }
                    }
                }
            } while (needCheckWaiting);
            return resultCount >= 1 ? true : false;
        }
    }

    /**
     * Full upsert of a lecture including its data. lectureInfo is turned into text with toString,
     * encrypted by STCryptor with the local-cache type from Constants, and stored as the bytes of
     * the resulting string. The isSample rule, the favorite carry-over on update and the insert
     * defaults match upsertLectureIgnoreEncryptedData. This form runs once, with no lock retry,
     * and leaves the lecture cache untouched.
     */
    public boolean upsertLecture(JSONObject lectureInfo, Lecture lecture, String userId) {
        synchronized (this) {
            long resultCount = 0;
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                if (userId == null) {
                    String key = "last_uid_" + lecture.getSiteId();
                    userId = KKeyValueStore.getString(key);
                }

                if (userId == null)
                    userId = "sample";

                // Encryption runs inside the try, so a null lectureInfo or an encryption error is
                // logged, the transaction rolls back, and the result is false.
                String encryptedLectureInfo = STCryptor.encryptData(lectureInfo.toString(), Constants.LOCAL_CACHE_ENCRYPTION_TYPE);
                byte[] data = encryptedLectureInfo.getBytes();

                String sql = "SELECT * FROM lecture WHERE siteId=? AND courseId=? AND lectureId=? AND userId=?";
                SQLiteStatement statement = null;
                boolean isSample = false;
                if (lecture.getString("isSample") != null) {
                    if (lecture.getString("isSample").toLowerCase().equals("true")) {
                        isSample = true;
                    } else if (lecture.getString("isSample").toLowerCase().equals("false")) {
                        if (!"sample".equalsIgnoreCase(lecture.getPayId())) {
                            isSample = false;
                        }
                    }
                } else {
                    isSample = false;
                }

                if ("sample".equalsIgnoreCase(lecture.getPayId()))
                    isSample = true;

                String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
                Cursor c = db.rawQuery(sql, new String[]{lecture.getSiteId(), lecture.getCourseId(), lecture.getLectureId(), userId});

                if (c.moveToNext()) {
                    Lecture currentLecture = new Lecture(c);
                    c.close();
                    sql = "UPDATE lecture SET encryptedData=?, name=?, updateDate=?, isSample=?, [order]=?, favorite=? WHERE siteId=? AND courseId=? AND lectureId=? AND userId=?";

                    statement = db.compileStatement(sql);
                    statement.clearBindings();
                    int parameterIndex = 1;
                    statement.bindBlob(parameterIndex++, data);
                    statement.bindString(parameterIndex++, lecture.getLectureName());
                    statement.bindString(parameterIndex++, now);
                    statement.bindLong(parameterIndex++, (isSample ? 1 : 0));
                    statement.bindString(parameterIndex++, lecture.getOrder());
                    statement.bindLong(parameterIndex++, (currentLecture.isFavorite() ? 1 : 0));

                    statement.bindString(parameterIndex++, lecture.getSiteId());
                    statement.bindString(parameterIndex++, lecture.getCourseId());
                    statement.bindString(parameterIndex++, lecture.getLectureId());
                    statement.bindString(parameterIndex++, userId);

                    resultCount = statement.executeUpdateDelete();
                    KLog.w("UPDATE LECTURE " + lecture.getLectureName() + " done with " + resultCount + ", " + userId);
                } else {
                    sql = "INSERT INTO lecture (encryptedData, insertDate, lastAccessDate, name, updateDate, userId, favorite, isSample, lectureId, courseId, siteId, [order], downloaded) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,0)";
                    statement = db.compileStatement(sql);
                    statement.clearBindings();
                    int parameterIndex = 1;
                    statement.bindBlob(parameterIndex++, data);
                    statement.bindString(parameterIndex++, now);
                    statement.bindString(parameterIndex++, now);

                    statement.bindString(parameterIndex++, lecture.getLectureName());
                    statement.bindString(parameterIndex++, now);
                    statement.bindString(parameterIndex++, userId);

                    statement.bindLong(parameterIndex++, 0);
                    statement.bindLong(parameterIndex++, (isSample ? 1 : 0));

                    statement.bindString(parameterIndex++, lecture.getLectureId());
                    statement.bindString(parameterIndex++, lecture.getCourseId());
                    statement.bindString(parameterIndex++, lecture.getSiteId());
                    if (lecture.getOrder() != null)
                        statement.bindString(parameterIndex++, lecture.getOrder());
                    else
                        statement.bindString(parameterIndex++, "0");

                    resultCount = statement.executeInsert();
                    KLog.w("INSERT LECTURE " + lecture.getLectureName() + " done with " + resultCount + ", " + userId);
                }

                db.setTransactionSuccessful();
            } catch (Exception e) {
                KLog.e(e);
            } finally {
                db.endTransaction();
                db.close();
            }
            return resultCount >= 1 ? true : false;
        }
    }

    /**
     * Deletes the course's lecture rows for the resolved user, or for all users when userId is
     * "delete_without_login". Cached Lecture objects stay in mLectureCache, but the reads here
     * reach them only through rows, and those rows are now gone.
     */
    public boolean deleteLecturesOfCourse(String siteId, String courseId, String userId) {
        synchronized (this) {
            long resultCount = 0;
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                if (userId == null) {
                    String key = "last_uid_" + siteId;
                    userId = KKeyValueStore.getString(key);
                }

                if (userId == null)
                    userId = "sample";

                String deleteSql = "DELETE FROM lecture WHERE siteId=? AND courseId=? AND userId=?";
                if (userId.equals("delete_without_login")) {
                    deleteSql = "DELETE FROM lecture WHERE siteId=? AND courseId=?";
                }
                SQLiteStatement statement = db.compileStatement(deleteSql);
                statement.clearBindings();
                int parameterIndex = 1;

                statement.bindString(parameterIndex++, siteId);
                statement.bindString(parameterIndex++, courseId);
                if (!userId.equals("delete_without_login")) {
                    statement.bindString(parameterIndex++, userId);
                }

                resultCount = statement.executeUpdateDelete();

                db.setTransactionSuccessful();
            } catch (Exception e) {
                KLog.e(e);
            } finally {
                db.endTransaction();
                db.close();
            }
            return resultCount >= 1 ? true : false;
        }
    }

    /**
     * Sets favorite to the given value (it does not flip it) for the lecture under the resolved
     * user. Returns true only when exactly one row matched, so a missing row or duplicate rows
     * give false. Cached Lecture objects are not updated here.
     */
    public boolean toggleFavorite(Lecture lecture, int favorite) {
        synchronized (this) {
            long resultCount = 0;
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                String userId = LoginManager.getInstance().getUserId();
                if (userId == null) {
                    String key = "last_uid_" + lecture.getSiteId();
                    userId = KKeyValueStore.getString(key);
                }

                if (userId == null)
                    userId = "sample";

                String sql = "UPDATE lecture SET favorite=? WHERE siteId=? AND courseId=? AND lectureId=? AND userId=?";
                SQLiteStatement statement = db.compileStatement(sql);
                statement.clearBindings();
                int parameterIndex = 1;

                statement.bindLong(parameterIndex++, favorite);

                statement.bindString(parameterIndex++, lecture.getSiteId());
                statement.bindString(parameterIndex++, lecture.getCourseId());
                statement.bindString(parameterIndex++, lecture.getLectureId());
                statement.bindString(parameterIndex++, userId);

                resultCount = statement.executeUpdateDelete();

                db.setTransactionSuccessful();
            } catch (Exception e) {
                KLog.e(e);
            } finally {
                db.endTransaction();
                db.close();
            }
            // The count is logged after the handle closes, including the 0 left behind by a
            // failure.
            KLog.w("TOGGLE FAVORITE done with " + resultCount);
            return resultCount == 1 ? true : false;
        }
    }

    /**
     * Sets downloaded to the given value for the lecture under the resolved user, with the same
     * exactly-one-row rule as toggleFavorite. The downloaded filters and pages select rows with
     * downloaded=1.
     */
    public boolean toggleDownload(Lecture lecture, int downloaded) {
        synchronized (this) {
            long resultCount = 0;
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                String userId = LoginManager.getInstance().getUserId();
                if (userId == null) {
                    String key = "last_uid_" + lecture.getSiteId();
                    userId = KKeyValueStore.getString(key);
                }

                if (userId == null)
                    userId = "sample";

                String sql = "UPDATE lecture SET downloaded=? WHERE siteId=? AND courseId=? AND lectureId=? AND userId=?";
                SQLiteStatement statement = db.compileStatement(sql);
                statement.clearBindings();
                int parameterIndex = 1;

                statement.bindLong(parameterIndex++, downloaded);

                statement.bindString(parameterIndex++, lecture.getSiteId());
                statement.bindString(parameterIndex++, lecture.getCourseId());
                statement.bindString(parameterIndex++, lecture.getLectureId());
                statement.bindString(parameterIndex++, userId);

                resultCount = statement.executeUpdateDelete();

                db.setTransactionSuccessful();
            } catch (Exception e) {
                KLog.e(e);
            } finally {
                db.endTransaction();
                db.close();
            }
            KLog.w("TOGGLE DOWNLOAD done with " + resultCount);
            return resultCount == 1 ? true : false;
        }
    }
}
