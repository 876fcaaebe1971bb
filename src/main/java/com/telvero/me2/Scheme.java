/*
 * Loads a city's lines and stations from a per-language SQLite database on a background task, then
 * paints rounded label boxes onto a mutable copy of scheme.png using drawing parameters from
 * scheme.ini. The same pass records touch rectangles for each station and collects text label
 * overlays. draw shows the result only once a view is set and the bitmap is ready or building has
 * failed. A click inside a touch area moves a shared location marker and hands the listener the
 * station filled in by loadStation. loadStation reads dbPath and the station objects, so it
 * depends on setScheme having run first.
 */
package com.telvero.me2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import com.telvero.me2.utils.BitmapUtils;
import com.telvero.me2.utils.Ini;
import com.telvero.me2.widgets.ActiveAreasManager;
import com.telvero.me2.widgets.BitmapOverlay;
import com.telvero.me2.widgets.TextLabelOverlay;
import com.telvero.me2.widgets.TouchImageView2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Scheme {

	/**
	 * Receives the station that loadStation returns after a touch on the scheme, possibly null.
	 */
	public static abstract class ReadyListener {

		public abstract void onReady(Model.Station station);

	}

	/**
	 * Only one marker is created, on the first click; every later click moves its center in place.
	 */
	private class LocationMarker extends BitmapOverlay {

		private Bitmap bitmap;

		/**
		 * Starts at (0,0) and is set by draw's click handler to the center of the clicked
		 * station's dot.
		 */
		private Point center = new Point();

		public LocationMarker(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		@Override
		public Point getCenter() {
			return center;
		}

		@Override
		public Bitmap getBitmap() {
			return bitmap;
		}

	}

	private Context context;
	private View view;
	private boolean isError;
	/**
	 * Scheme files are read from pathToData/city/, and the database from
	 * pathToData/city/lang/db.db.
	 */
	private File pathToData;
	private ReadyListener listener;

	/**
	 * Stays null until building succeeds, so draw also uses it as the ready flag.
	 */
	private Bitmap bmScheme;
	private LocationMarker locationMarker;

	private String dbPath;
	/**
	 * Keyed by Line _id and filled by the background task of setScheme.
	 */
	private SparseArray<Model.Line> lines = new SparseArray<Model.Line>();
	private SparseArray<Model.Station> stations = new SparseArray<Model.Station>();
	/**
	 * For each station id, either one rectangle for the dot or the dot plus the label box. Keys
	 * are boxed Integer ids, which is what the click handler casts back.
	 */
	private Map<Object, Rect[]> touchAreas = null;
	private List<TextLabelOverlay> labels = null;

	public Scheme(Context context, File pathToData,
			ReadyListener listener) {
		this.context = context;
		this.pathToData = pathToData;
		this.listener = listener;
	}

	public void setView(View view) {
		this.view = view;
		draw();
	}

	/**
	 * For city "x" and lang "en" this gives p = pathToData/x/ and dbPath = pathToData/x/en/db.db.
	 * dbPath is assigned before the task starts because loadStation reuses it later.
	 */
	public void setScheme(String city, String lang) {
		final String p = pathToData + "/" + city + "/";
		this.dbPath = p + lang + "/db.db";
		new AsyncTask<Void, Void, Void>() {

			protected Void doInBackground(Void... arg0) {
				SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
						new File(dbPath), null);

				// Загружаем линии
				Cursor c = db.rawQuery("SELECT * FROM Line", null);
				int c_id = c.getColumnIndex("_id");
				int c_name = c.getColumnIndex("name");
				int c_color = c.getColumnIndex("color");
				// Reads the current row first and leaves after the row that isLast reports.
				for (c.moveToFirst(); ; c.moveToNext()) {
					Model.Line line = new Model.Line();
					line.name = c.getString(c_name);
					line.color = c.getInt(c_color);
					lines.put(c.getInt(c_id), line);
					if (c.isLast()) {
						break;
					}
				}
				c.close();

				// Загружаем станции
				c = db.rawQuery("SELECT _id, name, line_id FROM Station", null);
				c_id = c.getColumnIndex("_id");
				c_name = c.getColumnIndex("name");
				int c_line_id = c.getColumnIndex("line_id");
				for (c.moveToFirst(); ; c.moveToNext()) {
					Model.Station station = new Model.Station();
					station.id = c.getInt(c_id);
					station.name = c.getString(c_name);
					// Links the Line object loaded above. An unmatched line_id yields null from
					// SparseArray.get.
					station.line = lines.get(c.getInt(c_line_id));
					stations.put(station.id, station);
					if (c.isLast()) {
						break;
					}
				}
				c.close();
				db.close();

				// Рисуем схему
				try {
					class Options {

						public int dotR;
						public String fontFace;
						public int fontSize;
						public int cornerR;
						public int fillColor;
						public int fillAlpha;
						public int dx1;
						public int dy1;
						public int h;

					}

					// Загружаем параметры отрисовки
					Options options = new Options();
					Ini ini = new Ini(p + "scheme.ini");
					Ini.Section sec = ini.get("options");
					options.dotR = sec.getInt("dotR");
					options.fontFace = sec.get("fontFace");
					options.fontSize = sec.getInt("fontSize");
					options.cornerR = sec.getInt("cornerR");
					options.fillColor = sec.getInt("fillColor");
					options.fillAlpha = sec.getInt("fillAlpha");
					options.dx1 = sec.getInt("dx1");
					options.dy1 = sec.getInt("dy1");
					options.h = sec.getInt("h");
					// In the labels section each key is a station id. Each value holds
					// space-separated numbers, either "x y" or "x y x1 y1 flags".
					sec = ini.get("labels");

					// Загружаем файл схемы
					Bitmap bm = BitmapUtils.convertToMutable(BitmapFactory
							.decodeFile(p + "scheme.png"));
					Canvas cv = new Canvas(bm);
					Paint paint = new Paint();
					paint.setAntiAlias(true);
					paint.setFilterBitmap(true);
					paint.setLinearText(true);
					paint.setSubpixelText(true);
					paint.setStyle(Paint.Style.FILL);
					// Copied before the typeface and size are set, so the fill paint keeps the
					// default font.
					Paint labelsPaint = new Paint(paint);
					labelsPaint.setTypeface(Typeface.create(options.fontFace,
							Typeface.NORMAL));
					labelsPaint.setTextSize(options.fontSize);

					touchAreas = new HashMap<Object, Rect[]>();
					labels = new ArrayList<TextLabelOverlay>();
					Set<Map.Entry<String, String>> set = sec.entrySet();
					for (Map.Entry<String, String> e : set) {
						String[] cs = e.getValue().split(" ");
						int id = Integer.parseInt(e.getKey());
						// Получаем все области для станции
						Rect[] areas = new Rect[cs.length > 2 ? 2 : 1];

						int x = Integer.parseInt(cs[0]);
						int y = Integer.parseInt(cs[1]);
						// With dotR 6, x 120 and y 340 this is Rect(114, 334, 126, 346).
						areas[0] = new Rect(x - options.dotR, y - options.dotR,
								x + options.dotR, y + options.dotR);
						if (areas.length == 1) {
							touchAreas.put(id, areas);
							continue;
						}

						int x1 = Integer.parseInt(cs[2]);
						int y1 = Integer.parseInt(cs[3]);
						int flags = Integer.parseInt(cs[4]);

						String s = stations.get(id).name;
						// Bit 0 of flags selects right alignment. flags >> 2 is the largest number
						// of label lines. The name splits on spaces or hyphens, and any rest stays
						// in the last part. A name of fewer words gives fewer parts.
						int n = flags >> 2;
						String[] s2;
						if (n > 0) {
							s2 = s.split("[ -]", n);
							// Позиция разделителя, следующего за частью
							int pos = 0;
							for (int i = 0; i < s2.length; i++) {
								pos += s2[i].length();
								if (pos < s.length() && s.charAt(pos) == '-') {
									s2[i] += '-';
								}
								// Skips the one separator character. A hyphen is kept at the end
								// of its line and a space is dropped.
								pos++;
							}
						} else {
							s2 = new String[] { s };
						}

						labelsPaint
								.setTextAlign((flags & 1) == 0 ? Paint.Align.LEFT
										: Paint.Align.RIGHT);
						int d = 0;
						Rect b = new Rect();
						for (String _s : s2) {
							labelsPaint.getTextBounds(_s, 0, _s.length(), b);
							// d ends as the width of the widest line.
							d = Math.max(Math.abs(b.right - b.left), d);
						}
						// Both edges start at x1 - dx1. With x1 130, dx1 4 and d 50, a
						// left-aligned box spans 126 to 176 and a right-aligned box spans 76 to
						// 126.
						int left = x1 - options.dx1;
						int right = x1 - options.dx1;
						if (labelsPaint.getTextAlign() == Paint.Align.RIGHT) {
							left -= d;
						} else {
							right += d;
						}
						// With y1 330, dy1 12, h 16, fontSize 14 and two lines, the box spans 318
						// to 348.
						areas[1] = new Rect(left, y1 - options.dy1, right, y1
								- options.dy1
								+ options.h
								+ options.fontSize
								* (s2.length - 1));

						touchAreas.put(id, areas);

						// Only the box is painted into the bitmap. The text itself is drawn later
						// by the overlays.
						paint.setColor(options.fillColor);
						paint.setAlpha(options.fillAlpha);
						cv.drawRoundRect(new RectF(areas[1].left,
								areas[1].top, areas[1].right,
								areas[1].bottom), options.cornerR,
								options.cornerR, paint);
						// Resets the fill paint after each box. The next station sets its color
						// again.
						paint.setColor(Color.TRANSPARENT);
						paint.setAlpha(255);
						for (int i = 0; i < s2.length; i++) {
							labels.add(new TextLabelOverlay(s2[i], x1, y1
									+ options.fontSize * i, labelsPaint));
						}
					}
					// Set only now: draw, which setView may call meanwhile, waits for the labels
					// and touch areas.
					bmScheme = bm;
				} catch (Exception e) {
					// An unreadable scheme.ini, or a scheme.png that decodes to null, ends here.
					// isError makes draw show the failure message instead of the scheme.
					isError = true;
				}

				// With no view yet, this step is skipped and the later setView call runs draw
				// instead. view.post moves draw onto the UI thread.
				if (view != null) {
					view.post(new Runnable() {

						@Override
						public void run() {
							draw();
						}

					});
				}

				return null;
			}

		}.execute();
	}

	public SparseArray<Model.Station> getStations() {
		return stations;
	}

	/**
	 * Holds the last station filled in by loadStation.
	 */
	Model.Station station = null;

	/**
	 * Does nothing until the bitmap exists or building failed. It is called from setView and after
	 * building, so whichever comes last shows the scheme or the failure message.
	 */
	private void draw() {
		if (bmScheme != null || isError) {
			if (!isError) {
				view.findViewById(R.id.init).setVisibility(View.GONE);
				final TouchImageView2 v = (TouchImageView2) view
						.findViewById(R.id.schemeImage);
				v.setImageBitmap(bmScheme);

				// A click on either the dot or the label box reports the station id. The marker
				// always goes to the center of the dot, areas[0].
				final ActiveAreasManager am = new ActiveAreasManager(
						touchAreas, new ActiveAreasManager.ClickListener() {

							@Override
							public void onClick(Object key) {
								int id = (Integer) key;
								Rect r = touchAreas.get(id)[0];
								if (locationMarker == null) {
									locationMarker = new LocationMarker(
											BitmapFactory.decodeResource(
													context.getResources(),
													R.drawable.location));
									v.addOverlay(locationMarker);
								}
								locationMarker.center.set(r.centerX(), r
										.centerY());
								v.invalidate();
								if (listener != null) {
									// Queries the database synchronously before the listener is
									// called.
									listener.onReady(loadStation(id));
								}
							}

						});
				v.addListener(new TouchImageView2.ClickListener() {

					@Override
					public void onClick(float x, float y) {
						// Coordinates are truncated to int before the touch areas are tested.
						am.onClick((int) x, (int) y);
					}

				});
				for (TextLabelOverlay label : labels) {
					v.addOverlay(label);
				}
				v.setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.scheme_progress).setVisibility(
						View.GONE);
				view.findViewById(R.id.scheme_message_2).setVisibility(
						View.GONE);
				((TextView) view.findViewById(R.id.scheme_message))
						.setText(R.string.scheme_build_failed);
			}
		}
	}

	/**
	 * Fills in the map and plan of the station object already held in stations, and returns that
	 * same object. It returns null when the query yields no row.
	 */
	public Model.Station loadStation(int id) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
				new File(dbPath), null);

		// The LEFT JOINs still give one row for a station without a map or plan; the missing ids
		// are read as 0 below.
		Cursor c = db
				.rawQuery(
						"SELECT Map._id AS map_id, Plan._id"
								+ " AS plan_id, Map.size AS map_size,"
								+ " Plan.file AS plan_file, Plan.size AS plan_size"
								+ " FROM Station JOIN Line ON Station.line_id ="
								+ " Line._id LEFT JOIN Map ON Map._id=map_id"
								+ " LEFT JOIN Plan ON Plan._id=plan_id"
								+ " WHERE Station._id=" + id, null);

		if (!c.moveToFirst()) {
			c.close();
			db.close();

			return null;
		}

		int map_id = c.getInt(c.getColumnIndex("map_id"));
		int plan_id = c.getInt(c.getColumnIndex("plan_id"));
		station = this.stations.get(id);
		// A station without a map or a plan keeps null there, which its view shows as not
		// defined.
		station.map = map_id == 0 ? null : new Model.Map();
		station.plan = plan_id == 0 ? null : new Model.Plan();
		if (station.map != null) {
			// Station 17 gets the map file "17.png".
			station.map.file = id + ".png";
			station.map.size = c.getInt(c.getColumnIndex("map_size"));
		}
		if (station.plan != null) {
			station.plan.file = c.getString(c.getColumnIndex("plan_file"));
			station.plan.size = c.getInt(c.getColumnIndex("plan_size"));
		}
		c.close();

		// Maps an ExitMap _id to its index in map.exits. It stays null when the map has no exits
		// in range.
		SparseIntArray ids = null;
		c = db.rawQuery("SELECT * FROM Map WHERE _id=" + map_id, null);
		int count = c.getCount();
		if (count > 0) {
			c.moveToFirst();
			// For zoom 15, scale is 1/32768, so dividing by it multiplies Mercator units by 32768.
			double scale = 1 / Math.pow(2.0, c.getInt(c.getColumnIndex("zoom")));
			double[] pc = Mercator.fromLatLngToPoint(c.getDouble(c
					.getColumnIndex("lat")), c.getDouble(c
					.getColumnIndex("lng")));
			int width = c.getInt(c.getColumnIndex("width"));
			int height = c.getInt(c.getColumnIndex("height"));
			c.close();

			// Keeps only exits whose lat lies between the s and n columns and whose lng lies
			// between the w and e columns.
			c = db.rawQuery("SELECT ExitMap._id AS exit_id,"
					+ " ExitMap.lat AS lat, ExitMap.lng AS lng FROM ExitMap, Map WHERE"
					+ " Map._id=" + map_id + " " + "AND ExitMap.lat BETWEEN s AND n "
					+ "AND ExitMap.lng BETWEEN w AND e", null);
			count = c.getCount();
			if (count > 0) {
				int c_exit_id = c.getColumnIndex("exit_id");
				int c_lat = c.getColumnIndex("lat");
				int c_lng = c.getColumnIndex("lng");
				station.map.exits = new Model.Exit[count];
				ids = new SparseIntArray();
				int i = 0;
				for (c.moveToFirst();; c.moveToNext()) {
					double[] p = Mercator.fromLatLngToPoint(c.getDouble(c_lat),
							c.getDouble(c_lng));
					station.map.exits[i] = new Model.Exit();
					// An offset of 0.001 Mercator units at zoom 15 becomes round(32.768) = 33
					// pixels, and width or height is added to that.
					station.map.exits[i].p = new Point(
							(int) Math.round((p[0] - pc[0]) / scale) + width,
							(int) Math.round((p[1] - pc[1]) / scale) + height);
					// Stays -1 until a plan exit with a matching link claims it.
					station.map.exits[i].link = -1;
					ids.put(c.getInt(c_exit_id), i++);
					if (c.isLast()) {
						break;
					}
				}
			}
		}
		c.close();

		c = db.rawQuery("SELECT * FROM ExitPlan WHERE plan_id=" + plan_id,
				null);
		count = c.getCount();
		if (count > 0) {
			int c_x = c.getColumnIndex("x");
			int c_y = c.getColumnIndex("y");
			int c_link = c.getColumnIndex("link");
			station.plan.exits = new Model.Exit[count];
			int i = 0;
			for (c.moveToFirst();; c.moveToNext()) {
				station.plan.exits[i] = new Model.Exit();
				// Plan exits keep their stored x and y directly, with no projection.
				station.plan.exits[i].p = new Point(
						c.getInt(c_x), c.getInt(c_y));
				int link = c.getInt(c_link);
				// Link 0 means no map exit. Any other value is an ExitMap _id, which links nothing
				// when the map shows no such exit. Both exits store each other's index.
				if (link == 0) {
					station.plan.exits[i].link = -1;
				} else {
					int li = ids == null ? -1 : ids.get(link, -1);
					station.plan.exits[i].link = li;
					if (li >= 0) {
						station.map.exits[li].link = i;
					}
				}
				i++;
				if (c.isLast()) {
					break;
				}
			}
		}
		c.close();
		db.close();

		return station;
	}

}
