/*
 * Serves a fixed set of API calls from a local SQLite database while the device is offline, and
 * later replays the queued calls to the server. localResponse routes each call by its normalized
 * URL to a handler that either writes rows into seed_entry or med_yoga_entry and queues the
 * request in offline_tx, or reads those tables to build a reply in the server's JSON shape. Rows
 * created locally are reported to callers under ids prefixed with "_". showSyncProgress starts a
 * SyncTask that walks offline_tx one api at a time in a fixed order and posts each request with
 * the current token. After each accepted request it removes the local rows and the queue entry.
 * Account info replies are kept in a per-account JSON map that init loads from shared preferences,
 * so init must run before any method that reads that map.
 */
package app.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import app.prefs.AppPrefs;
import app.prefs.VirtueData;

import com.vellavio.sixplusthebook.R;
import com.vellavio.sixplusthebook.SearchFragment;
import com.vellavio.sixplusthebook.SeedTodoFragment;
import com.vellavio.sixplusthebook.SixBookApplication;

import java.io.File;
import java.util.Calendar;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineSyncManager {
    /**
     * Per-account map of api to an array of cached records, loaded by init from
     * "prefs_offline_data_rx" and written back by cacheAccountInfo. It stays null until init runs.
     */
    private JSONObject offlineData;
    /**
     * Per-account buckets held only in memory. storePhoto adds copied file paths to them and
     * createUniqueFile looks up candidate names in them.
     */
    private JSONObject accountCache = new JSONObject();
    /**
     * Eagerly created singleton, so every caller shares the same offlineData, dbHelper and sync
     * task.
     */
    private static OfflineSyncManager INSTANCE = new OfflineSyncManager();
    /**
     * Shared by all instances; set by init, or lazily by isNetworkAvailable if that runs first.
     */
    private static ConnectivityManager connectivityManager = null;

    /**
     * Dialog from the latest showSyncProgress call. SyncTask updates it and dismisses it when the
     * run ends.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Created lazily by openDatabase. updateTodo and finishTodo use it without calling
     * openDatabase, so they rely on an earlier call having created it.
     */
    AppDbHelper dbHelper = null;
    /**
     * Holds the running task or null. It is cleared in onPostExecute and onCancelled, so
     * showSyncProgress starts a new task only when none is running.
     */
    SyncTask syncTask = null;

    public static OfflineSyncManager getInstance() {
        return INSTANCE;
    }

    // Answers an API call from the local database while offline; locally created ids are prefixed with "_".
    public String localResponse(String api, JSONObject param, JSONObject files) {
        // Rewrites the scheme and host so the case labels match whatever host the caller used,
        // while the path still selects the handler.
        api = apiKey(api);
        // Returned unchanged for an api with no case. Handlers also receive it and hand it back
        // when they have nothing to answer.
        String response = "{}";
        switch (api) {
            case "https://api.example:8080/seed":
                // loadSeedPage's helpers use dbHelper directly without opening it, so it is opened
                // here first.
                openDatabase();
                response = loadSeedPage(param, response);
                break;
            case "https://api.example:8080/search":
                // Answered through SearchFragment's filter, not the database.
                response = searchSeeds(param, response);
                break;

            case "https://api.example:8080/virtue_custom/create":
                response = createVirtueCustom(api, param, response);
                break;

            case "https://api.example:8080/virtue_custom/remove":
                response = removeVirtueCustom(api, param, response);
                break;

            case "https://api.example:8080/goodseed/create":
            case "https://api.example:8080/badseed/create":
                response = saveSeed(api, param, files, response);
                break;

            case "https://api.example:8080/todo":
                response = loadTodos(param, response);
                break;

            case "https://api.example:8080/todo/finish":
                response = finishTodo(api, param, response);
                break;

            case "https://api.example:8080/account/info":
                String account = AppPrefs.getInstance().getAccount();
                // Only a request for the signed-in account is answered from the cache. Any other
                // account, or no login, gets "{}".
                if (account != null && !account.isEmpty() && account.equals(param.optString("account")))
                    response = cachedResponse(api);
                break;

            case "https://api.example:8080/goodseed":
                // Builds its own reply and ignores the default, so this api always gets an object
                // with a "data" array.
                response = loadPublicGoodseeds(param);
                break;

            case "https://api.example:8080/todo/create":
                // Acts only on ids of locally created bad seeds; a server id leaves the reply as
                // "{}" and queues nothing.
                response = updateTodo(param, response);
                break;

            case "https://api.example:8080/meditation/create":
            case "https://api.example:8080/yoga/create":
                response = saveMedYoga(api, param, response);
                break;


        }
        return response;
    }

    /**
     * Keeps the online reply for the signed-in account's info so localResponse can replay it
     * offline. Calls for any other api are ignored.
     */
    public void cacheAccountInfo(String api, JSONObject param, String response) {
        api = apiKey(api);
        switch (api) {
            case "https://api.example:8080/account/info":
                String account = param.optString("account");
                if (account.equals(AppPrefs.getInstance().getAccount())) {
                    // The reply text is stored as the record's json_params with id 0, which is the
                    // field cachedResponse later returns.
                    recordOffline(api, 0, response);
                    // The whole map is persisted after each write so that init can restore the
                    // cache after a restart.
                    SharedPrefs.putValue("prefs_offline_data_rx", offlineData.toString());
                }

        }
    }

    // Callers name other hosts for the same api: the local store knows each call by its path, under api.example.
    private static String apiKey(String url) {
        return url.replaceFirst("^\\w+://[^/]+", "https://api.example:8080");
    }

    /**
     * Stores a finished meditation or yoga session in med_yoga_entry, then queues the request
     * either way and returns the reply untouched.
     */
    private String saveMedYoga(String api, JSONObject param, String response) {
        // Stays 0 when the session is not finished or the insert fails. The queued row then
        // carries fake_id 0, which command_DeleteRowById later skips.
        long id = 0;
        if (param.optBoolean("is_finish", false)) {
            ContentValues cv = new ContentValues();

            // Local kind code: 1 for meditation, 2 for full-moon meditation, 3 for yoga. The
            // presence of is_fullmoon alone marks a session as meditation, and the code chooses
            // the default caption and the VirtueData lookup.
            int kind = 3;
            if (param.has("is_fullmoon")) {
                cv.put("is_med", 1);
                if (param.optBoolean("is_fullmoon")) {
                    cv.put("is_fullmoon", 1);
                    kind = 2;
                } else {
                    cv.put("is_fullmoon", 0);
                    kind = 1;
                }
            } else {
                cv.put("is_med", 0);
            }

            cv.put("length", param.optInt("length"));

            String caption = param.optString("caption");
            // A caption the caller sent is kept. Otherwise, with no media_id a default string
            // resource for the kind is used; with a media_id the matching VirtueData entry's name
            // is used, and the caption stays empty if no entry matches.
            if (caption.isEmpty()) {
                String mediaId = param.optString("media_id");
                if (mediaId.isEmpty()) switch (kind) {
                    case 1:
                        caption = SixBookApplication.getInstance().getString(R.string.seed_meditation);
                        break;
                    case 2:
                        caption = SixBookApplication.getInstance().getString(R.string.seed_fullmoon);
                        break;
                    case 3:
                        caption = SixBookApplication.getInstance().getString(R.string.seed_yoga);
                        break;
                    default:
                        caption = "";
                } else {
                    VirtueData.Entry entry = VirtueData.getInstance().findEntry(kind, mediaId);
                    if (entry != null)
                        caption = entry.name;
                }
            }
            cv.put("caption", caption);

            cv.put("date", param.optString("date"));
            // date comes from the caller, while time is the current moment formatted by DateUtils.
            cv.put("time", DateUtils.formatIso(Calendar.getInstance()));

            try {
                openDatabase();
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // insertOrThrow returns the new row id. A SQLException is only logged and id keeps
                // 0.
                id = db.insertOrThrow("med_yoga_entry", null, cv);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // The row id becomes fake_id, so a successful sync can delete this med_yoga_entry row
        // through handleSyncResult.
        insertOfflineTx(api, id, param.toString(), null);
        return response;
    }

    /**
     * Queues the create and answers with the offline_tx row id as the fake id. For example, queue
     * row 12 gives {"id":"_12"}, and after sync handleSyncResult renames "_12" to the server id
     * using that same row id (db_id). A failed insert gives "_-1".
     */
    private String createVirtueCustom(String api, JSONObject param, String response) {
        JSONObject json = new JSONObject();
        try {
            long id = insertOfflineTx(api, 0, param.toString(), null);
            json.put("id", "_" + id);
            response = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * A local id means the create never reached the server, so the queued create row is deleted
     * instead of queueing a remove. replace strips every underscore, turning "_12" into "12",
     * which is matched against offline_tx._id. A server id queues the remove request.
     */
    private String removeVirtueCustom(String api, JSONObject param, String response) {
        String id = param.optString("id");
        if (id.startsWith("_")) try {
            deleteOfflineByApi("https://api.example:8080/virtue_custom/create", "_id", id.replace("_", ""));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        else {
            insertOfflineTx(api, 0, param.toString(), null);
        }
        return response;
    }

    private String updateTodo(JSONObject param, String response) {
        String id;
        if (param.has("bad_seed_id"))
            id =param.optString("bad_seed_id");
        else
            id = param.optString("id");

        if (id.startsWith("_")) {
            // Strips the prefix to get the row number, e.g. "_7" becomes "7".
            String rowId = id.replace("_", "");

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                ContentValues cv = new ContentValues();
                cv.put("todo", param.optString("content"));
                cv.put("is_notice_loop", param.optBoolean("is_notice_loop"));
                cv.put("notice_time", param.optString("notice_time"));
                cv.put("finish", 0);

                db.update("seed_entry", cv, "_id = ?", new String[]{rowId});
            } catch (SQLException e) {
                e.printStackTrace();
            }

            JSONObject json = new JSONObject();
            try {
                json.put("id", id);
                response = json.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return response;
    }

    /**
     * An empty id does nothing. A local id marks its seed_entry row finished in place without
     * queueing, and a server id queues the request for sync.
     */
    private String finishTodo(String api, JSONObject param, String response) {
        String id = param.optString("id");
        if (!id.isEmpty()) {
            if (id.startsWith("_")) {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                try {
                    // Parsing to int rejects a malformed id before the update runs. It also means
                    // only digits are concatenated into the where clause.
                    int rowId = Integer.parseInt(id.replace("_", ""));

                    ContentValues cv = new ContentValues();
                    cv.put("finish", 1);

                    db.update("seed_entry", cv, "_id=" + rowId, null);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } else {
                insertOfflineTx(api, 0, param.toString(), null);
            }
        }
        return response;
    }

    /**
     * Type 0 returns both lists, 2 only meditations and 4 only yogas. Any other type yields "{}",
     * and an empty keyword leaves the reply unchanged.
     */
    private String searchSeeds(JSONObject param, String response) {
        String keyword = param.optString("text", "");
        if (!keyword.isEmpty()) {
            JSONObject json = new JSONObject();
            try {
                switch (param.optInt("type")) {
                    case 0:
                        json.put("meditations", SearchFragment.filterToJson(1, keyword));
                        json.put("yogas", SearchFragment.filterToJson(3, keyword));
                        break;
                    case 2:
                        json.put("meditations", SearchFragment.filterToJson(1, keyword));
                        break;
                    case 4:
                        json.put("yogas", SearchFragment.filterToJson(3, keyword));
                        break;
                }
                response = json.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return response;
    }

    /**
     * Copies any photos into app storage, inserts the seed row, and queues the request with the
     * copied-photo map as its file list.
     */
    private String saveSeed(String api, JSONObject param, JSONObject files, String response) {
        openDatabase();

        JSONObject output = null;
        // If any photo copy fails, storePhotos returns an empty map and the seed is saved without
        // a photo.
        if (files != null && files.length() > 0)
            output = storePhotos(files);
        else
            output = new JSONObject();

        // A request carrying commitment_time is treated as a bad seed; every other request is a
        // good seed.
        boolean isGoodSeed = !param.has("commitment_time");
        long id = insertSeedEntry(isGoodSeed, param, output);
        // fake_id is the seed_entry row id, so after upload handleSyncResult can delete that row
        // and its photo.
        insertOfflineTx(api, id, param.toString(), output.toString());

        JSONObject json = new JSONObject();
        try {
            // Good seeds answer {"seed_id":"_5"} and bad seeds {"id":"_5"}, where 5 is the new row
            // id.
            json.put(isGoodSeed? "seed_id" : "id", "_" + id);
            response = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Only the first page, sent without "time", is filled from local public seeds, newest first.
     * Any later page gets {"data":[]}.
     */
    private String loadPublicGoodseeds(JSONObject param) {
        JSONObject json = new JSONObject();
        JSONArray data = new JSONArray();
        try {
            String paramTime = param.optString("time");
            if (paramTime.isEmpty()) {
                AppPrefs prefs = AppPrefs.getInstance();
                String account = prefs.getAccount();
                String name = prefs.getUserName();
                String iconUrl = prefs.getIconUrl();

                openDatabase();
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // Only rows with is_private=0 are listed. insertSeedEntry defaults privacy to 1,
                // so a seed appears here only if its request set privacy to 0.
                Cursor cursor = db.query("seed_entry", new String[]{"_id", "content", "file_name", "location", "date", "time", "virtue_index", "virtue_caption", "is_private"}, "is_private=0", null, null, null, "_id DESC");
                int idColumn, contentColumn, fileNameColumn, locationColumn, dateColumn, timeColumn, virtueCodeColumn, virtueCaptionColumn;
                JSONObject item;

                idColumn = cursor.getColumnIndex("_id");
                contentColumn = cursor.getColumnIndex("content");
                fileNameColumn = cursor.getColumnIndex("file_name");
                locationColumn = cursor.getColumnIndex("location");
                dateColumn = cursor.getColumnIndex("date");
                timeColumn = cursor.getColumnIndex("time");
                virtueCodeColumn = cursor.getColumnIndex("virtue_index");
                virtueCaptionColumn = cursor.getColumnIndex("virtue_caption");

                while (cursor.moveToNext()) {
                    item = new JSONObject();
                    // Every local seed belongs to the signed-in user, so the author fields come
                    // from the current profile and likes start at zero.
                    item.put("account", account);
                    item.put("name", name);
                    item.put("icon_url", iconUrl);
                    item.put("like", 0);
                    item.put("is_like", false);

                    // The "_" prefix marks the id as local; photo_url below is a local file path,
                    // not a URL.
                    item.put("id", "_" + cursor.getInt(idColumn));
                    item.put("content", cursor.getString(contentColumn));
                    item.put("photo_url", cursor.getString(fileNameColumn));
                    item.put("location", cursor.getString(locationColumn));
                    item.put("time", DateUtils.combineDateTime(cursor.getString(dateColumn), cursor.getString(timeColumn)));
                    item.put("virtue_index", cursor.getInt(virtueCodeColumn));
                    item.put("virtue_caption", cursor.getString(virtueCaptionColumn));

                    data.put(item);
                }
            }
            json.put("data", data);
        }catch (JSONException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    /**
     * Copies each non-empty file path under its original key. A single failed copy discards the
     * whole result and returns an empty map; empty values are skipped.
     */
    private JSONObject storePhotos(JSONObject src) {
        JSONObject dest = new JSONObject();

        Iterator<String> keys = src.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String in = src.optString(key);

            if (!in.isEmpty()) {
                String photo = storePhoto(in);
                if (photo == null)
                    return new JSONObject();

                try {
                    dest.put(key, photo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return dest;
    }

    /**
     * Returns the signed-in account's bucket in accountCache, creating it on first use. An empty
     * account returns null.
     */
    private JSONObject currentAccountData() {
        String account = AppPrefs.getInstance().getAccount();
        try {
            if (!account.isEmpty()) {
                if (!accountCache.has(account))
                    accountCache.put(account, new JSONObject());

                return accountCache.optJSONObject(account);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Maps request fields to seed_entry columns and returns the new row id, or -1 when the insert
     * fails.
     */
    private long insertSeedEntry(boolean isGoodSeed, JSONObject param, JSONObject result) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("is_private", param.optInt("privacy", 1));
        cv.put("content", param.optString("content"));
        cv.put("sixtime_index", param.optInt("sixtime_index"));
        cv.put("virtue_index", param.optInt("virtue_index"));
        cv.put("virtue_caption", param.optString("virtue_caption"));
        cv.put("mood", param.optString("mood"));
        cv.put("location", param.optString("location"));
        // Date and time are trimmed here because loadSeedsByDate matches on the exact date string.
        cv.put("date", param.optString("date").trim());
        cv.put("time", param.optString("time").trim());

        // Only the "photo" key of the copied-photo map is stored as the file name.
        if (result != null && result.length() > 0)
            cv.put("file_name", result.optString("photo"));

        if (!isGoodSeed) {
            // The format is "days-hours". For example, "2-3" gives now plus 2 days and 3 hours.
            // Text that does not split into exactly two parts keeps both offsets at 0, which means
            // now.
            String[] segs = param.optString("commitment_time", "0-0").split("-");
            int day = 0;
            int hour = 0;
            if (segs.length == 2) {
                day = Integer.parseInt(segs[0]);
                hour = Integer.parseInt(segs[1]);
            }

            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_MONTH, day);
            cal.add(Calendar.HOUR_OF_DAY, hour);

            // Stored as an epoch-millisecond string that loadUpcomingCommitments parses back. A
            // non-null value also marks the row as a bad seed (type 2) in loadSeedsByDate.
            cv.put("commitment_time", String.valueOf(cal.getTimeInMillis()));
        }

        try {
            return db.insertOrThrow("seed_entry", null, cv);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Appends a request to the offline queue under the signed-in account, so pendingCount and
     * loadPendingRequests see only that account's rows. Returns the queue row id, or -1.
     */
    private long insertOfflineTx(String api, long id, String param, String result) {
        openDatabase();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("account", AppPrefs.getInstance().getAccount());
        cv.put("api", api);
        // The local row id that sync later reads back as the item's "id" and passes to
        // command_DeleteRowById.
        cv.put("fake_id", (int)id);
        cv.put("params", param);
        // Without files the column is left NULL, and sendOffline then posts plain JSON instead of
        // multipart.
        if (result != null && !result.isEmpty())
            cv.put("json_files", result);

        try {
            return db.insertOrThrow("offline_tx", null, cv);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * With no date, the reply also lists every stored date, newest first, and shows the first one.
     */
    private String loadSeedPage(JSONObject param, String response) {
        JSONObject json = new JSONObject();
        try {
            String date = param.optString("date");
            if (date.isEmpty()) {
                JSONArray dates = loadSeedDates();
                json.put("dates", dates);
                date = dates.optString(0);
            }
            json.put("seeds", loadSeedsByDate(date));
            // Commitments are listed whatever the chosen date is.
            json.put("todos", loadUpcomingCommitments());
            JSONArray[] medYoga = loadMedYogaByDate(date);
            json.put("meditations", medYoga[0]);
            json.put("yogas", medYoga[1]);
            response = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Answers {"data":[unfinished, finished]}. Only page 0, or a request with no page, reads the
     * database; every other page gets two empty arrays.
     */
    private String loadTodos(JSONObject param, String response) {
        JSONObject json = new JSONObject();
        JSONArray data = new JSONArray();
        JSONArray unfinished = new JSONArray();
        JSONArray finished = new JSONArray();
        try {
            // A page that is present but not a number reads as 99, so it is treated as a later
            // page.
            if (!param.has("page") || param.optInt("page", 99) == 0) {
                openDatabase();
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                String waitSelection;
                String[] waitSelectionArgs;
                switch (param.optInt("type", 0)) {
                    case 1: // unfinished
                        waitSelection = "finish=?";
                        waitSelectionArgs = new String[]{"0"};
                        break;
                    case 2: // finished
                        waitSelection = "finish=?";
                        waitSelectionArgs = new String[]{"1"};
                        break;
                    case 0: // all
                    default:
                        waitSelection = "finish IS NOT NULL";
                        waitSelectionArgs = null;
                        break;
                }

                Cursor cursor = db.query("seed_entry", new String[]{"_id", "todo", "notice_time", "is_notice_loop", "date", "time", "virtue_index", "virtue_caption", "content", "file_name", "finish"}, waitSelection, waitSelectionArgs, null, null, "_id DESC");
                int idColumn, todoColumn, loopColumn, noticeTimeColumn, dateColumn, timeColumn, finishColumn, virtueCodeColumn, virtueCaptionColumn, contentColumn, fileNameColumn;
                JSONObject item;

                idColumn = cursor.getColumnIndex("_id");
                todoColumn = cursor.getColumnIndex("todo");
                noticeTimeColumn = cursor.getColumnIndex("notice_time");
                loopColumn = cursor.getColumnIndex("is_notice_loop");
                dateColumn = cursor.getColumnIndex("date");
                timeColumn = cursor.getColumnIndex("time");
                virtueCodeColumn = cursor.getColumnIndex("virtue_index");
                virtueCaptionColumn = cursor.getColumnIndex("virtue_caption");
                contentColumn = cursor.getColumnIndex("content");
                fileNameColumn = cursor.getColumnIndex("file_name");
                finishColumn = cursor.getColumnIndex("finish");

                // A database error while reading stops the loop but still returns what was read.
                try {
                    while (cursor.moveToNext()) {
                        item = new JSONObject();
                        String id = "_" + cursor.getInt(idColumn);
                        item.put("id", id);
                        item.put("bad_seed_id", id);
                        item.put("content", cursor.getString(todoColumn));
                        item.put("notice_time", cursor.getString(noticeTimeColumn));
                        item.put("is_notice_loop", cursor.getInt(loopColumn) == 1);
                        item.put("time", DateUtils.combineDateTime(cursor.getString(dateColumn), cursor.getString(timeColumn)));

                        item.put("bad_virtue_index", cursor.getInt(virtueCodeColumn));
                        item.put("bad_virtue_caption", cursor.getString(virtueCaptionColumn));
                        item.put("bad_content", cursor.getString(contentColumn));
                        if (!cursor.isNull(fileNameColumn))
                            item.put("bad_url", cursor.getString(fileNameColumn));

                        if (cursor.getInt(finishColumn) == 1)
                            finished.put(item);
                        else
                            unfinished.put(item);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            data.put(0, unfinished);
            data.put(1, finished);
            json.put("data", data);
            response = json.toString();
        }catch (JSONException e) {
            e.printStackTrace();
        }

        return response;
    }

    private JSONArray loadSeedDates() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        JSONArray dates = new JSONArray();
        try {
            // UNION removes duplicates, so each date appears once even when both tables hold
            // entries for it.
            Cursor cursor = db.rawQuery("SELECT date from seed_entry UNION SELECT date from med_yoga_entry ORDER BY date DESC", null);
            int dateColumn = cursor.getColumnIndex("date");
            while (cursor.moveToNext())
                dates.put(cursor.getString(dateColumn));
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dates;
    }

    private JSONArray[] loadMedYogaByDate(String date) {
        JSONArray meditations = new JSONArray();
        JSONArray yogas = new JSONArray();

        try {
            openDatabase();
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Without wildcards in the argument, LIKE matches the whole date ignoring case.
            // Full-moon sessions are excluded, while rows with is_fullmoon 0 or NULL (yoga never
            // sets it) are kept.
            Cursor cursor = db.query("med_yoga_entry", new String[]{"_id", "is_med", "is_fullmoon", "date", "caption", "time", "length"}, "(date LIKE ?) AND((is_fullmoon<>1) OR (is_fullmoon IS NULL))", new String[]{date}, null, null, null);
            int isMedColumn, captionColumn, timeColumn, lengthColumn;
            JSONObject item;

            isMedColumn = cursor.getColumnIndex("is_med");
            captionColumn = cursor.getColumnIndex("caption");
            timeColumn = cursor.getColumnIndex("time");
            lengthColumn = cursor.getColumnIndex("length");

            while (cursor.moveToNext()) {
                item = new JSONObject();
                item.put("caption", cursor.getString(captionColumn));
                item.put("time", cursor.getString(timeColumn));
                item.put("length", cursor.getInt(lengthColumn));
                // Only finished sessions are ever inserted by saveMedYoga, so each item is
                // reported as finished.
                item.put("is_finish", true);

                // The result is a two-element array: index 0 holds meditations and index 1 holds
                // yogas, split by is_med.
                if (cursor.getInt(isMedColumn) == 1)
                    meditations.put(item);
                else
                    yogas.put(item);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new JSONArray[]{meditations, yogas};
    }

    private JSONArray loadSeedsByDate(String date) {
        JSONArray seeds = new JSONArray();

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            // Seeds for exactly one date, oldest first by row id.
            Cursor cursor = db.query("seed_entry", new String[]{"_id", "date", "time", "content", "file_name", "virtue_index", "virtue_caption", "mood", "commitment_time"}, "date=?", new String[]{date}, null, null, "_id");
            int idColumn, dateColumn, timeColumn, contentColumn, fileNameColumn, virtueCodeColumn, virtueCaptionColumn, moodColumn, commitmentColumn;
            JSONObject item;

            String localTime;
            idColumn = cursor.getColumnIndex("_id");
            dateColumn = cursor.getColumnIndex("date");
            timeColumn = cursor.getColumnIndex("time");
            contentColumn = cursor.getColumnIndex("content");
            fileNameColumn = cursor.getColumnIndex("file_name");
            virtueCodeColumn = cursor.getColumnIndex("virtue_index");
            virtueCaptionColumn = cursor.getColumnIndex("virtue_caption");
            moodColumn = cursor.getColumnIndex("mood");
            commitmentColumn = cursor.getColumnIndex("commitment_time");

            while (cursor.moveToNext()) {
                item = new JSONObject();
                item.put("id", String.valueOf(cursor.getInt(idColumn)));
                // A NULL time throws here. The last catch handles it, and the list ends with the
                // rows read so far.
                localTime = cursor.getString(timeColumn).trim();
                item.put("time", DateUtils.combineDateTime(cursor.getString(dateColumn), localTime));
                item.put("content", cursor.getString(contentColumn));
                item.put("mood", cursor.getInt(moodColumn));

                String photoUrl = cursor.getString(fileNameColumn);
                if (photoUrl != null && !photoUrl.isEmpty())
                    item.put("photo_url", photoUrl);
                item.put("local_time", localTime);
                item.put("virtue_index", cursor.getInt(virtueCodeColumn));
                item.put("virtue_caption", cursor.getString(virtueCaptionColumn));
                // Type 1 means no commitment (good seed) and 2 means a commitment exists (bad
                // seed).
                item.put("type", cursor.isNull(commitmentColumn) ? 1 : 2);

                seeds.put(item);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return seeds;
    }

    /**
     * Lists bad seeds whose commitment is still ahead, with the seconds remaining. For example, a
     * commitment 90,000 ms away gives 90, and past ones are skipped.
     */
    private JSONArray loadUpcomingCommitments() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        JSONArray commitments = new JSONArray();
        String selection = "commitment_time IS NOT NULL ";

        Cursor cursor = db.query("seed_entry", new String[]{"_id", "commitment_time", "content"}, selection, null, null, null, "_id");
        int idColumn, commitmentTimeColumn, contentColumn;
        JSONObject item;

        idColumn = cursor.getColumnIndex("_id");
        commitmentTimeColumn = cursor.getColumnIndex("commitment_time");
        contentColumn = cursor.getColumnIndex("content");

        try {
            while (cursor.moveToNext()) {
                item = new JSONObject();

                long commitmentTime = Long.parseLong(cursor.getString(commitmentTimeColumn));
                // The current time is read again for each row, so every countdown is measured at
                // the moment its row is processed.
                long currentTime = Calendar.getInstance().getTimeInMillis();

                if (commitmentTime > currentTime) {
                    item.put("id", String.valueOf(cursor.getInt(idColumn)));
                    item.put("commitment_time", (commitmentTime - currentTime) / 1000);
                    item.put("content", cursor.getString(contentColumn));

                    commitments.put(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return commitments;
    }

    private void openDatabase() {
        // Database file "seed.db" at schema version 3; the helper is created once and reused.
        if (dbHelper == null)
            dbHelper = new AppDbHelper(SixBookApplication.getInstance(), "seed.db", null, 3);
    }

    public static boolean isNetworkAvailable() {
        // Fetched lazily in case init has not run yet.
        if (connectivityManager == null)
            connectivityManager = (ConnectivityManager) SixBookApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null)
            return true;

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Must run before any offline-data method. Missing or unparsable stored text yields an empty
     * map.
     */
    public void init() {
        connectivityManager = (ConnectivityManager) SixBookApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

        try {
            String json = (String) SharedPrefs.getValue("prefs_offline_data_rx", "");
            offlineData = new JSONObject(json);
        } catch (JSONException e) {
            offlineData = new JSONObject();
        }
    }

    /**
     * Returns the live per-account object inside offlineData, creating it on first use, so edits
     * go straight into the map. A null or empty account gives null.
     */
    public JSONObject getAccountOfflineData() {
        AppPrefs prefs = AppPrefs.getInstance();
        String account = prefs.getAccount();
        if (account == null)
            return null;

        try {
            if (!account.isEmpty()) {
                if (!offlineData.has(account))
                    offlineData.put(account, new JSONObject());

                return offlineData.getJSONObject(account);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    private void recordOffline(String api, long id, String response) {
        // The response text is stored in the json_params slot with "{}" as files.
        appendOfflineRecord(api, id, response, "{}");
    }

    private void appendOfflineRecord(String api, long id, String param, String files) {
        try {
            JSONObject actionJson = getAccountOfflineData();
            if (actionJson != null) {
                if (!actionJson.has(api))
                    actionJson.put(api, new JSONArray());

                JSONArray array = actionJson.optJSONArray(api);
                // put at index 0 replaces the first element, so each api keeps only its latest
                // record.
                array.put(0, buildOfflineRecord(id, param, files));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String cachedResponse(String api) {
        JSONObject localJson = getAccountOfflineData();
        if (localJson != null) {
            JSONArray array = localJson.optJSONArray(api);
            if (array != null && array.length() > 0)
                return array.optJSONObject(0).optString("json_params");
        }

        return "{}";
    }

    /**
     * Uses the same keys loadPendingRequests produces, so sendOffline-style readers see one record
     * shape.
     */
    private JSONObject buildOfflineRecord(long fakeId, String param, String files) {
        JSONObject item = new JSONObject();
        try {
            item.put("id", fakeId);
            item.put("json_params", param);
            item.put("json_files", files);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return item;
    }

    /**
     * Shows a progress dialog only when the current account has queued rows. Primary progress
     * advances as each request is picked up, secondary after each send attempt.
     */
    public void showSyncProgress(final Activity activity) {
        int pendingCount = pendingCount();
        if (pendingCount > 0) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(true);
            progressDialog.setMax(pendingCount);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // cancel(false) lets the request in flight finish. syncApi checks isCancelled
                    // between requests and stops there.
                    if (syncTask != null)
                        syncTask.cancel(false);
                }
            });

            progressDialog.show();
            // A second call while a task runs shows a new dialog but starts no second task; the
            // field now points to the newest dialog.
            if (syncTask == null) {
                syncTask = new SyncTask();
                syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    private void syncBadSeed(JSONObject param, JSONObject response) {
        String id = response.optString("id");
        int rowId = param.optInt("id");

        if (!id.isEmpty() && rowId > 0) {
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.enableWriteAheadLogging();
                // The query is by _id, so the loop below runs at most once.
                Cursor cursor = db.query("seed_entry", new String[]{"_id", "todo", "is_notice_loop", "notice_time", "finish"}, "_id=?", new String[]{String.valueOf(rowId)}, null, null, null);

                int todoColumn, loopColumn, noticeColumn, finishColumn;
                todoColumn = cursor.getColumnIndex("todo");
                loopColumn = cursor.getColumnIndex("is_notice_loop");
                noticeColumn = cursor.getColumnIndex("notice_time");
                finishColumn = cursor.getColumnIndex("finish");

                AppPrefs prefs = AppPrefs.getInstance();
                JsonHttpClient client = new JsonHttpClient();
                while (cursor.moveToNext()) {
                    try {
                        String todo = cursor.getString(todoColumn);
                        String noticeTime = cursor.getString(noticeColumn);
                        boolean isLoop = cursor.getInt(loopColumn) == 1;

                        String todoResponse = client.postJson("https://api.example:8080/todo/create", SeedTodoFragment.buildTodoJson(id, todo, noticeTime, isLoop));
                        if (todoResponse == null) continue; // no reply: as for an errcode, the todo is not renamed
                        JSONObject json = new JSONObject(todoResponse);
                        String todoId = json.optString("id");
                        if (json.optInt("errcode", 0) == 0 && !todoId.isEmpty()) {
                            boolean finish = cursor.getInt(finishColumn) == 1;
                            if (finish) {
                                client.postJson("https://api.example:8080/todo/finish", new JSONObject().put("token", prefs.getToken()).put("id", todoId));
                            }

                            // The notice is rescheduled under the new id only if the rename found
                            // something to update.
                            int count = prefs.renameTodo(AppUtils.toTodoKey("_" + rowId), AppUtils.toTodoKey(todoId), id, todoId);
                            if (count > 0) {
                                SeedTodoFragment.scheduleNotice(isLoop, todoId, noticeTime, todo);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the local cleanup for a request the server accepted. removeSyncedTx then drops the
     * queue row.
     */
    private void handleSyncResult(String api, JSONObject param, JSONObject result) {
        switch (api) {
            case "https://api.example:8080/goodseed/create":
                command_DeletePhotoFile(param);
                command_DeleteRowById("seed_entry", param);
                break;
            case "https://api.example:8080/badseed/create":
                syncBadSeed(param, result);
                command_DeletePhotoFile(param);
                command_DeleteRowById("seed_entry", param);
                break;
            case "https://api.example:8080/yoga/create":
            case "https://api.example:8080/meditation/create":
                command_DeleteRowById("med_yoga_entry", param);
                break;
            case "https://api.example:8080/virtue_custom/create":
                // db_id is the queue row id that createVirtueCustom handed out as the fake id, so
                // "_"+db_id is the name the app stored.
                String fakeId = param.optString("db_id"), realId = result.optString("id");
                if (!fakeId.isEmpty() && !realId.isEmpty())
                    try {
                        AppPrefs.getInstance().renameCustomVirtue("_" + fakeId, realId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                break;
        }
    }

    /**
     * Posts one queued request with the current token. It sends multipart when the file map is
     * non-empty and plain JSON otherwise, and returns the parsed reply. It returns null for empty
     * or unparsable params, no reply, or a non-JSON reply.
     */
    private JSONObject sendOffline(String api, JSONObject localJson) {
        JSONObject response = null;
        JsonHttpClient client = new JsonHttpClient();

        String params = localJson.optString("json_params");
        String files = localJson.optString("json_files");

        if (!params.isEmpty()) {
            JSONObject param = withToken(params);
            if (param != null) {
                JSONObject json = null;
                try {
                    // A missing or unparsable file map leaves json null, which selects the plain
                    // JSON post.
                    json = new JSONObject(files);
                } catch (JSONException ignored) {
                }

                String responseRaw;
                if (json != null && json.length() > 0)
                    responseRaw = client.postMultipart(api, param, json);
                else
                    responseRaw = client.postJson(api, param);

                if (responseRaw != null) {
                    try {
                        response = new JSONObject(responseRaw);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return response;
    }


    /**
     * Copies a file into app storage under a fresh name and records new path to source in the
     * account bucket. Returns the new path, or null when no account is signed in or no file was
     * made.
     */
    public String storePhoto(String photo) {
        String source = photo;
        String name = AppUtils.getFileName(source);
        JSONObject accountBucket = currentAccountData();

        if (accountBucket == null)
            return null;

        try {
            File output;
            output = createUniqueFile(name);

            AppUtils.copyFile(new File(source), output);
            if (output != null) {
                photo = output.getAbsolutePath();
                accountBucket.put(photo, source);
            } else
                photo = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return photo;
    }

    /**
     * Copies the file, records its new path in AppPrefs under key, then runs the callback on the
     * calling thread. Without an account it returns without running the callback.
     */
    public void attachFile(String key, File in, Runnable callback) {
        File output = createUniqueFile(AppUtils.getFileName(key));
        if (output == null)
            return;

        AppUtils.copyFile(in, output);
        AppPrefs.getInstance().putLocalMedia(key, output.getAbsolutePath());
        callback.run();
    }

    private File createUniqueFile(String name) {
        JSONObject accountBucket = currentAccountData();
        if (accountBucket == null)
            return null;

        // Keeps only the last extension: "a.b.jpg" becomes "<uuid>.jpg". A name without a dot gets
        // a bare random name with no lookup.
        String[] segs = name.split("\\.");
        String newName = UUID.randomUUID().toString();
        if (segs.length > 1) {
            String extension = segs[segs.length - 1];
            String base = newName;
            // Pick a new random name until it is not yet used by this account.
            while (true) {
                newName = base + "." + extension;
                if (!accountBucket.has(newName))
                    break;
                base = UUID.randomUUID().toString();
            }
        }
        return AppUtils.getAppFile(newName);
    }

    /**
     * Parses the queued params and sets the current token, replacing any stored one. Returns null
     * if the params are not valid JSON.
     */
    private JSONObject withToken(String params) {
        JSONObject json = null;
        try {
            json = new JSONObject(params);
            json.put("token", AppPrefs.getInstance().getToken());
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }

        return json;
    }


    /**
     * The id is the queued item's fake_id. Values of 0 or below, as from unfinished sessions or
     * failed inserts, delete nothing.
     */
    private int command_DeleteRowById(String table, JSONObject param) {
        int id = param.optInt("id");
        int count = 0;
        if (id > 0) {
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.enableWriteAheadLogging();
                count = db.delete(table, "_id=?", new String[]{String.valueOf(id)});
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return count;
    }

    private void command_DeletePhotoFile(JSONObject param) {
        // json_files holds the copied-photo map saved by saveSeed; only its "photo" file is
        // removed.
        String fileString = param.optString("json_files");
        if (fileString != null && !fileString.isEmpty()) {
            try {
                JSONObject fileJson = new JSONObject(fileString);
                String fileName = fileJson.optString("photo");
                if (!fileName.isEmpty())
                    AppUtils.deleteFile(fileName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Counts the current account's queued rows across all apis; showSyncProgress uses it as the
     * dialog maximum.
     */
    private int pendingCount() {
        openDatabase();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        int count = 0;
        try {
            Cursor cursor = db.query("offline_tx", new String[]{"_id", "account"}, "account=?", new String[]{AppPrefs.getInstance().getAccount()}, null, null, null);
            count = cursor.getCount();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return count;
    }

    private int deleteOfflineByApi(String api, String columnName, String id) {
        openDatabase();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.enableWriteAheadLogging();
        int count = 0;
        try {
            // columnName is joined into the where clause as a column name, so it must be a fixed name
            // from code, never input.
            count = db.delete("offline_tx", "api=? AND " + columnName + "=?", new String[]{api, id});
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Removes one queue row by its own _id after its request succeeded.
     */
    private int deleteOfflineTxById(int id) {
        openDatabase();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.enableWriteAheadLogging();
        int count = 0;
        try {
            count = db.delete("offline_tx", "_id=?", new String[]{String.valueOf(id)});
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * Returns the current account's queued rows for one api, oldest first. db_id is the queue row
     * id and id is fake_id.
     */
    private JSONArray loadPendingRequests(String api) {
        openDatabase();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.enableWriteAheadLogging();
        JSONArray offlineSeeds = new JSONArray();
        try {
            Cursor cursor = db.query("offline_tx", new String[]{"_id", "account", "api", "fake_id", "params", "json_files"}, "account=? AND api=?", new String[]{AppPrefs.getInstance().getAccount(), api}, null, null, "_id");
            int idColumn, fakeIdColumn, parmsColumn, filesColumn;
            JSONObject item;

            idColumn = cursor.getColumnIndex("_id");
            fakeIdColumn = cursor.getColumnIndex("fake_id");
            parmsColumn = cursor.getColumnIndex("params");
            filesColumn = cursor.getColumnIndex("json_files");

            while (cursor.moveToNext()) {
                item = new JSONObject();
                item.put("db_id", cursor.getInt(idColumn));
                item.put("id", cursor.getInt(fakeIdColumn));
                item.put("json_params", cursor.getString(parmsColumn));
                item.put("json_files", cursor.getString(filesColumn));

                offlineSeeds.put(item);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return offlineSeeds;
    }

    /**
     * Runs the queued sync off the main thread and reports progress codes 1 and 2 to the dialog.
     */
    private class SyncTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            if (isCancelled())
                return "";

            int count = 0;
            count += syncApi("https://api.example:8080/virtue_custom/create", this);
            count += syncApi("https://api.example:8080/virtue_custom/remove", this);
            count += syncApi("https://api.example:8080/goodseed/create", this);
            count += syncApi("https://api.example:8080/badseed/create", this);
            count += syncApi("https://api.example:8080/todo/finish", this);
            count += syncApi("https://api.example:8080/meditation/create", this);
            count += syncApi("https://api.example:8080/yoga/create", this);

            // Pending flags are set through markPending only when at least one request succeeded.
            if (count > 0) {
                AppPrefs prefs = AppPrefs.getInstance();
                prefs.markPending(0);
                prefs.markPending(1);
                prefs.markPending(3);
                prefs.markPending(2);
            }
            return null;
        }

        @Override
        protected void onCancelled(String s) {
            super.onCancelled(s);
            syncTask = null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            syncTask = null;
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // No progress is shown while the device is offline.
            if (!OfflineSyncManager.isNetworkAvailable()) {
                return;
            }

            if (progressDialog != null && progressDialog.isShowing() && values.length > 0) {
                switch (values[0]) {
                    case 1:
                        progressDialog.incrementProgressBy(1);
                        break;
                    case 2:
                        progressDialog.incrementSecondaryProgressBy(1);
                        break;
                }
            }
        }
    }

    /**
     * Sends each queued request for one api. A reply with errcode 0 or absent triggers cleanup and
     * removal of the queue row. Failed requests stay queued for a later run. Returns the number
     * accepted.
     */
    private int syncApi(String api, SyncTask task) {
        if (task.isCancelled())
            return 0;

        int count = 0;
        JSONArray requests = loadPendingRequests(api);
        for (int index = 0; index < requests.length(); index++) {
            task.onProgressUpdate(1);
            JSONObject item = requests.optJSONObject(index);
            if (!isPendingFinish(api, item)) {
                JSONObject response = sendOffline(api, item);
                if (response != null && response.optInt("errcode", 0) == 0) {
                    handleSyncResult(api, item, response);
                    removeSyncedTx(item);
                    count++;
                }

                if (task.isCancelled())
                    break;
                // Items skipped by isPendingFinish get no secondary step, so the secondary bar
                // counts only send attempts.
                task.onProgressUpdate(2);
            }
        }
        return count;
    }

    // A finish for a todo that only exists locally is not sent.
    private boolean isPendingFinish(String api, JSONObject item) {
        switch (api) {
            case "https://api.example:8080/todo/finish":
                try {
                    JSONObject json = new JSONObject(item.optString("json_params"));
                    String id = json.optString("id");
                    return !id.isEmpty() && id.startsWith("_");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
        return false;
    }

    private void removeSyncedTx(JSONObject item) {
        // Missing db_id reads as -1 and is ignored, so only real queue rows are deleted.
        int id = item.optInt("db_id", -1);
        if (id > 0)
            deleteOfflineTxById(id);
    }
}
