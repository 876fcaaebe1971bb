/*
 * Checks a server for a newer database for the current city and language and brings local files
 * into line with it. update() downloads the remote schemes.xml and compares its scheme and
 * language versions with the local copy. When the scheme version is not newer and the language
 * version is higher, it downloads the new db.db, deletes map and plan images the new database
 * drops, copies it over the old one and writes the new version into the local schemes.xml. Every
 * step goes out through setState, which stores the latest state and arguments and calls each
 * registered StateListener. A DONE carries whether the database was replaced and, where any, a
 * SparseArray of projection files per station still to download; getProjectionsToLoad lists files
 * the current database names but that are missing on disk.
 */
package com.telvero.me2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.telvero.me2.utils.DownloadManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class Updater {
    /**
     * Receives each state change; args depend on the state: LOADING carries the download progress,
     * ERROR a message or the download manager's argument, and DONE a Boolean telling whether the
     * database was replaced, optionally followed by the SparseArray of projections to download.
     */
    public abstract static class StateListener {
        public abstract void onStateChanged(int state, Object... args);
    }

    /**
     * State codes passed to StateListener; DONE is only ever reported, never stored, since
     * setState turns it back into IDLE.
     */
    public static class State {
        public static final int IDLE = 0;
        public static final int PROCESSING = 1;
        public static final int LOADING = 2;
        public static final int DONE = 3;
        public static final int ERROR = -1;
    }

    private List<StateListener> listeners = new ArrayList<>();
    /**
     * Starts at 0, which is IDLE, so the first update() always runs.
     */
    private int state;
    /**
     * Arguments of the last setState call, replayed to listeners when update() is called while a
     * run is already going.
     */
    private Object[] args;
    private MainActivity.Application application;
    /**
     * Folder of the current city and language; it holds db.db and the maps and plans subfolders
     * that the projection methods read and delete from.
     */
    private String fullPath;

    public Updater(MainActivity.Application application) {
        this.application = application;
        fullPath = application.getDataPath() + "/" + application.getCityLang();
    }

    public void addListener(StateListener listener) {
        listeners.add(listener);
    }

    public void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

    public void update() {
        update(false);
    }

    /**
     * Without repeat, a call while a run is busy or after an ERROR does not start a new run; it
     * only re-sends the stored state and arguments to listeners. Passing true starts a run
     * whatever the stored state is.
     */
    public void update(boolean repeat) {
        if (state == State.IDLE || repeat) {
            setState(State.PROCESSING);

            File tmpXml;
            try {
                // Temporary file in the app cache that receives the remote schemes.xml; if it
                // cannot be created the run ends at once with ERROR.
                tmpXml = File.createTempFile("tmp", null, application.getContext().getCacheDir());
            } catch (IOException e) {
                setState(State.ERROR, e.getLocalizedMessage());
                return;
            }

            // Progress 0, as every LOADING carries a progress: update() may tell this step again.
            setState(State.LOADING, 0);
            // The download is asynchronous: update() returns here and the rest of the run happens
            // inside this callback.
            application.getDownloadManager().push(null, application.getServerUri() + "/schemes.xml", tmpXml, new DownloadManager.StateListener() {
                @Override
                public void onStateChanged(int state, DownloadManager.Order order, Object arg) {
                    // PROGRESS carries progress and ERROR a failure; any other state is taken as a
                    // finished download.
                    if (state == DownloadManager.State.PROGRESS) {
                        setState(State.LOADING, arg);

                    } else if (state == DownloadManager.State.ERROR) {
                        setState(State.ERROR, arg);

                    } else {
                        setState(State.PROCESSING);

                        try {
                            // Both parses map a city key to its scheme; the new scheme is looked
                            // up first, so a city missing from the remote list skips reading the
                            // local file.
                            Map<String, Model.Scheme> newSchemes = SchemesXmlParser.parse(new FileInputStream(tmpXml));
                            Model.Scheme newSchemeInfo = newSchemes.get(application.getCity());

                            if (newSchemeInfo != null) {
                                // The local schemes.xml sits at the data path root, not inside the
                                // city folder, and holds the versions the regex below rewrites.
                                File xmlFile = new File(application.getDataPath() + "/schemes.xml");
                                Map<String, Model.Scheme> schemesInfo = SchemesXmlParser.parse(new FileInputStream(xmlFile));
                                Model.Scheme curSchemeInfo = schemesInfo.get(application.getCity());

                                // Only an equal or older remote scheme version goes on to the
                                // database check; for example a local scheme ver 4 with remote ver
                                // 4 proceeds, while remote ver 5 falls through to DONE false.
                                if (newSchemeInfo.ver <= curSchemeInfo.ver) {
                                    Model.Lang newLang = newSchemeInfo.langs.get(application.getLang());

                                    if (newLang != null) {
                                        Model.Lang curLang = curSchemeInfo.langs.get(application.getLang());

                                        // The listener given to checkDb gets IDLE when no new
                                        // database is needed and PROCESSING once the new one has
                                        // been copied into place, with the plans SparseArray as
                                        // its only argument if revisePlans found any.
                                        checkDb(curLang, newLang, new StateListener() {
                                            @Override
                                            public void onStateChanged(int state, Object... args) {
                                                if (state == State.IDLE) {
                                                    // database is up to date: only look for missing projection files
                                                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(fullPath + "/db.db"), null);
                                                    SparseArray<Model.ProjectionInfo[]> newPlans = getProjectionsToLoad(db, fullPath);
                                                    db.close();
                                                    // The database was not replaced, so DONE reports
                                                    // false together with whatever projection files are
                                                    // missing on disk, or null if none.
                                                    setState(State.DONE, false, newPlans);

                                                } else {
                                                    try {
                                                        // The whole file is read before the PrintWriter
                                                        // opens it, because opening a PrintWriter on a file
                                                        // truncates it.
                                                        String xml = FileUtils.readFileToString(xmlFile);
                                                        PrintWriter out = new PrintWriter(xmlFile);
                                                        // Group 1 captures from the city's scheme tag
                                                        // through the first following lang tag with the
                                                        // current locale up to ver=", and the digits after
                                                        // it are swapped for the new version; for a new
                                                        // version 5, ver="3" there becomes ver="5". DOTALL
                                                        // lets the lazy .*? cross line breaks.
                                                        out.print(Pattern.compile("(<scheme name=\"" + application.getCity() + "\".*?<lang locale=\"" + application.getLang() + "\".*? ver=\")\\d*", Pattern.DOTALL)
                                                                .matcher(xml).replaceAll("$1" + newLang.ver));
                                                        out.close();
                                                    } catch (IOException e) {
                                                        setState(State.ERROR, e.getLocalizedMessage());
                                                        return;
                                                    }

                                                    // args[0] is the plans SparseArray passed from
                                                    // checkDb when revisePlans found stations to
                                                    // download; without it DONE reports only true.
                                                    if (args.length > 0) {
                                                        setState(State.DONE, true, args[0]);

                                                    } else {
                                                        setState(State.DONE, true);
                                                    }
                                                }
                                            }
                                        });
                                        // Returning here keeps the DONE false below from being
                                        // sent; the final DONE or ERROR comes later from the
                                        // checkDb callback.
                                        return;
                                    }
                                }
                            }
                            // The remote list lacks the city or its language, or holds a newer
                            // scheme: the database is not replaced.
                            setState(State.DONE, false);

                        } catch (Exception e) {
                            // Any failure while parsing or comparing, including a city or language
                            // missing from the local file, ends the run with the exception
                            // message.
                            setState(State.ERROR, e.getLocalizedMessage());
                        }
                    }
                }

                // Compares language versions: for curDb ver 3 and newDb ver 3 it reports IDLE at
                // once; for newDb ver 5 it downloads the new db.db to a temp file and reports
                // through the listener only after that download succeeds. Failures go straight to
                // setState and never reach the listener.
                private void checkDb(Model.Lang curDb, Model.Lang newDb, StateListener listener) {
                    if (newDb.ver <= curDb.ver) {
                        listener.onStateChanged(State.IDLE);

                    } else {
                        File newDbFile;
                        try {
                            newDbFile = File.createTempFile("newDbFile", ".db", application.getContext().getCacheDir());
                        } catch (IOException e) {
                            setState(State.ERROR, e.getLocalizedMessage());
                            return;
                        }

                        application.getDownloadManager().push(null, application.getServerUri() + "/" + application.getCityLang() + "/db.db",
                                                              newDbFile,
                                                              new DownloadManager.StateListener() {
                            @Override
                            public void onStateChanged(int state, DownloadManager.Order order, Object arg) {
                                if (state == DownloadManager.State.PROGRESS) {
                                    setState(State.LOADING, arg);

                                } else if (state == DownloadManager.State.ERROR) {
                                    setState(State.ERROR, arg);

                                } else {
                                    setState(State.PROCESSING);

                                    // revisePlans must run before the copy, since it compares the
                                    // old database at this path with the downloaded one and the
                                    // copy overwrites the old file.
                                    String oldDbFile = fullPath + "/db.db";
                                    SparseArray<Model.ProjectionInfo[]> newPlans = revisePlans(oldDbFile, newDbFile.getAbsolutePath());

                                    try {
                                        com.telvero.me2.utils.FileUtils.copyFile(newDbFile, new File(oldDbFile));
                                    } catch (IOException e) {
                                        setState(State.ERROR, e.getLocalizedMessage());
                                        return;
                                    }

                                    if (newPlans != null) {
                                        // PROCESSING here tells the caller in update() that the
                                        // database was replaced, so it rewrites the local version
                                        // and sends DONE true.
                                        listener.onStateChanged(State.PROCESSING, newPlans);
                                    } else {
                                        listener.onStateChanged(State.PROCESSING);
                                    }
                                }
                            }

                            // Compares stations of the old and the new database, deletes projection files
                            // that are gone and returns the ones to download
                            private SparseArray<Model.ProjectionInfo[]> revisePlans(String dbOld, String dbNew) {
                                SparseArray<Model.ProjectionInfo[]> newPlans = null;

                                SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbNew, null);
                                // Attaching the old database as db1 lets one query read the
                                // Station, Map and Plan tables of both files, with unprefixed
                                // names meaning the new database.
                                db.execSQL("ATTACH DATABASE '" + dbOld + "' AS db1");
                                // Lists stations present in both databases whose map_id or plan_id
                                // differs. Both sides use outer joins, so a missing row yields NULL
                                // columns instead of dropping the station.
                                Cursor c = db.rawQuery("SELECT " +
                                                               "Station1._id AS station_id," +
                                                               " map1.v AS map1_v," +
                                                               " map1.size AS map1_size," +
                                                               " plan1.file AS plan1_file," +
                                                               " plan1.v AS plan1_v," +
                                                               " plan1.size AS plan1_size," +
                                                               " map2.v AS map2_v," +
                                                               " map2.size AS map2_size," +
                                                               " plan2.file AS plan2_file," +
                                                               " plan2.v AS plan2_v," +
                                                               " plan2.size AS plan2_size" +
                                                               " FROM db1.Station Station1, Station Station2" +
                                                               " LEFT OUTER JOIN db1.Map map1 ON Station1.map_id = map1._id" +
                                                               " LEFT OUTER JOIN db1.Plan plan1 ON Station1.plan_id = plan1._id" +
                                                               " LEFT OUTER JOIN Map map2 ON Station2.map_id = map2._id" +
                                                               " LEFT OUTER JOIN Plan plan2 ON Station2.plan_id = plan2._id" +
                                                               " WHERE Station1._id == Station2._id" +
                                                               " AND (Station1.map_id <> Station2.map_id" +
                                                               " OR Station1.plan_id <> Station2.plan_id)",
                                                       null);

                                // No station changed its map or plan, so null is returned and
                                // nothing is deleted.
                                if (c.getCount() == 0) {
                                    c.close();
                                    db.close();

                                } else {
                                    int c_station_id = c.getColumnIndex("station_id");
                                    int c_map1_size = c.getColumnIndex("map1_size");
                                    int c_map1_v = c.getColumnIndex("map1_v");

                                    int c_plan1_v = c.getColumnIndex("plan1_v");
                                    int c_plan1_file = c.getColumnIndex("plan1_file");
                                    int c_plan1_size = c.getColumnIndex("plan1_size");

                                    int c_map2_v = c.getColumnIndex("map2_v");
                                    int c_map2_size = c.getColumnIndex("map2_size");

                                    int c_plan2_v = c.getColumnIndex("plan2_v");
                                    int c_plan2_file = c.getColumnIndex("plan2_file");
                                    int c_plan2_size = c.getColumnIndex("plan2_size");

                                    // The do-while is safe here because the count above is at
                                    // least one, so moveToFirst lands on a row.
                                    c.moveToFirst();
                                    do {
                                        Model.ProjectionInfo[] pis = null;
                                        int station_id = c.getInt(c_station_id);

                                        // A map only in the old database is deleted; its file name
                                        // comes from the station id, so station 12 maps to
                                        // maps/12.png.
                                        if (!c.isNull(c_map1_size) && c.isNull(c_map2_size)) {
                                            new File(fullPath + "/maps/" + station_id + ".png").delete();

                                        } else if (c.isNull(c_map1_size) && !c.isNull(c_map2_size)
                                                || !c.isNull(c_map1_size) && !c.isNull(c_map2_size) && c.getInt(c_map1_v) < c.getInt(c_map2_v)) {
                                            Model.Map map = new Model.Map();
                                            map.file = station_id + ".png";
                                            map.size = c.getInt(c_map2_size);

                                            // Slot 0 holds the map and slot 1 the plan; a slot
                                            // stays null when only the other file changed.
                                            pis = new Model.ProjectionInfo[2];
                                            pis[0] = map;
                                        }

                                        // A plan only in the old database is deleted, but its name
                                        // comes from a database column, so the file is removed
                                        // only when its canonical path stays inside the plans
                                        // folder.
                                        if (!c.isNull(c_plan1_size) && c.isNull(c_plan2_size)) {
                                            File plansDir = new File(fullPath + "/plans");
                                            File planFile = new File(plansDir, c.getString(c_plan1_file));
                                            if (isInsideDir(plansDir, planFile)) {
                                                planFile.delete();
                                            }

                                        } else if (c.isNull(c_plan1_size) && !c.isNull(c_plan2_size)
                                                || !c.isNull(c_plan1_size) && !c.isNull(c_plan2_size) && c.getInt(c_plan1_v) < c.getInt(c_plan2_v)) {
                                            Model.Plan plan = new Model.Plan();
                                            plan.file = c.getString(c_plan2_file);
                                            plan.size = c.getInt(c_plan2_size);

                                            if (pis == null) {
                                                pis = new Model.ProjectionInfo[2];
                                            }
                                            pis[1] = plan;
                                        }

                                        if (pis != null) {
                                            if (newPlans == null) {
                                                newPlans = new SparseArray<>();
                                            }
                                            // Only stations with at least one file to download get
                                            // an entry; newPlans stays null until the first such
                                            // station.
                                            newPlans.put(station_id, pis);
                                        }
                                    } while (c.moveToNext());
                                    c.close();
                                    db.close();
                                }

                                return newPlans;
                            }
                        });
                    }
                }
            });

        } else {
            setState(state, args);
        }
    }

    /**
     * Opens the current city database, lists its missing projection files and closes it; returns
     * null when nothing is missing.
     */
    public SparseArray<Model.ProjectionInfo[]> getProjectionsToLoad() {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(fullPath + "/db.db"), null);
        SparseArray<Model.ProjectionInfo[]> projections = getProjectionsToLoad(db, fullPath);
        db.close();
        return projections;
    }

    /**
     * Walks every station that has a map or a plan and queues each one whose file is absent under
     * path; the caller owns db and closes it.
     */
    private SparseArray<Model.ProjectionInfo[]> getProjectionsToLoad(SQLiteDatabase db, String path) {
        SparseArray<Model.ProjectionInfo[]> newPlans = null;

        // Both joins are outer, so a station with a map or a plan alone is listed too. An id of 0
        // is then checked per column below.
        Cursor c = db.rawQuery("SELECT " +
                                       "Station._id AS station_id," +
                                       " Station.map_id AS map_id," +
                                       " Station.plan_id AS plan_id," +
                                       " Map.size AS map_size," +
                                       " Plan.file AS plan_file," +
                                       " Plan.size AS plan_size" +
                                       " FROM Station" +
                                       " LEFT JOIN Map ON Station.map_id = Map._id" +
                                       " LEFT JOIN Plan ON Station.plan_id = Plan._id" +
                                       " WHERE map_id <> 0 OR plan_id <> 0",
                               null);

        // With no stations having projections, null is returned.
        if (c.getCount() == 0) {
            c.close();

        } else {
            // Allocated up front but turned back into null below when every file already exists,
            // so callers only ever see null or a non-empty array.
            newPlans = new SparseArray<>();

            int c_station_id = c.getColumnIndex("station_id");
            int c_map_id = c.getColumnIndex("map_id");
            int c_plan_id = c.getColumnIndex("plan_id");

            int c_map_size = c.getColumnIndex("map_size");
            int c_plan_file = c.getColumnIndex("plan_file");
            int c_plan_size = c.getColumnIndex("plan_size");

            c.moveToFirst();
            do {
                Model.ProjectionInfo pi_map = null;
                Model.ProjectionInfo pi_plan = null;

                int station_id = c.getInt(c_station_id);

                // A map_id of 0 means the station has no map; the file name is again the station
                // id plus .png.
                if (c.getInt(c_map_id) != 0) {
                    String file = station_id + ".png";
                    if (!new File(path + "/maps/" + file).exists()) {
                        pi_map = new Model.Map();
                        pi_map.file = file;
                        pi_map.size = c.getInt(c_map_size);
                    }
                }

                // Plan files keep the name stored in the Plan table rather than one derived from
                // the station id.
                if (c.getInt(c_plan_id) != 0) {
                    String file = c.getString(c_plan_file);
                    if (!new File(path + "/plans/" + file).exists()) {
                        pi_plan = new Model.Plan();
                        pi_plan.file = file;
                        pi_plan.size = c.getInt(c_plan_size);
                    }
                }

                if (pi_map != null || pi_plan != null) {
                    // Entry layout matches revisePlans: slot 0 the map, slot 1 the plan, either of
                    // them null.
                    newPlans.put(station_id, new Model.ProjectionInfo[]{pi_map, pi_plan});
                }
            } while (c.moveToNext());
            c.close();

            if (newPlans.size() <= 0) {
                newPlans = null;
            }
        }

        return newPlans;
    }

    /**
     * Appending the separator keeps a sibling folder from passing: with dir /data/plans,
     * /data/plans2/a.png fails while /data/plans/a.png passes. An IOException while resolving
     * paths counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    // DONE is reported to listeners but the stored state goes back to IDLE
    private void setState(int state, Object... args) {
        // An ERROR stays stored, so a later update() without repeat only replays the error to
        // listeners.
        this.state = state == State.DONE ? State.IDLE : state;
        // Kept for replay in update() when a run is already going.
        this.args = args;
        // Listeners run synchronously on a copy of the list, so one may add or remove a listener
        // from inside its callback.
        for (StateListener listener : new ArrayList<>(listeners))
            listener.onStateChanged(state, args);
    }
}
