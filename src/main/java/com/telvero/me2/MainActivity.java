/*
 * Builds three action-bar tabs, scheme, map and plan, each backed by an Element that adds an
 * AppFragment on first selection and gets the inflated view back by tag. Application holds the
 * context, server address, data directory and lazily made shared services. onCreate seeds the data
 * directory from assets when schemes.xml is absent, then starts Scheme. Its ready callback stores
 * the station, retitles and tints the bar, sets up both projections and switches to the map tab.
 * ExitsManager links exits between map and plan so that a click pans and selects the other tab.
 */
package com.telvero.me2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telvero.me2.utils.FileUtils;
import com.telvero.me2.widgets.BitmapOverlay;
import com.telvero.me2.widgets.MarkersManager;
import com.telvero.me2.widgets.Overlay;
import com.telvero.me2.widgets.TouchImageView2;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends ActionBarActivity {

	/**
	 * As an inner class, Application reaches the activity; onCreate fills its fields before the
	 * getters that need them are used.
	 */
	private Application application = new Application();
	private ActionBar actionBar;
	private ElementScheme elScheme;
	private ElementMap elMap;
	private ElementPlan elPlan;

	private final Map<String, Element> mElements = new HashMap<String, Element>();
	private Scheme scheme;
	/**
	 * state.city and state.lang drive Scheme and the update dialog. lang also picks the locale for
	 * upper-casing tab names.
	 */
	private State state = new State();
	private ExitsManager exitsManager;
	private SetupDialog setupDialog;
	private UpdateDialog updateDialog;

	private class State {
		public Model.Station station;
		public String city = "Moscow";
		public String lang = "ru";
	}

	public class Application {

		private Context context;
		private String serverUri;
		private File dataPathFile;
		private String dataPath;
		private GlobalDM downloadManager = null;
		private Updater updater = null;
		private ProjectionsLoader projectionsLoader = null;
		private String city = "Moscow";
		private String lang = "ru";
		/**
		 * cityLang is computed once, at construction, from the initial city and lang.
		 */
		private String cityLang = city + "/" + lang;

		public Context getContext() {
			return context;
		}

		public String getCity() {
			return city;
		}

		public String getLang() {
			return lang;
		}

		public String getCityLang() {
			return cityLang;
		}

		public String getServerUri() {
			return serverUri;
		}

		public File getDataPathFile() {
			return dataPathFile;
		}

		public String getDataPath() {
			return dataPath;
		}

		/**
		 * The instance is made on first use, with 10 passed as the attempts count, and then shared
		 * by every later caller.
		 */
		public GlobalDM getDownloadManager() {
			if (downloadManager == null) {
				downloadManager = new GlobalDM(context, 10);
			}
			return downloadManager;
		}

		public Updater getUpdater() {
			if (updater == null) {
				updater = new Updater(this);
			}
			return updater;
		}

		public ProjectionsLoader getProjectionsLoader() {
			if (projectionsLoader == null) {
				projectionsLoader = new ProjectionsLoader(this);
			}
			return projectionsLoader;
		}

		public void runOnUiThread(Runnable runnable) {
			MainActivity.this.runOnUiThread(runnable);
		}

		/**
		 * Needs scheme, which onCreate assigns.
		 */
		public SparseArray<Model.Station> getStations() {
			return scheme.getStations();
		}

	}

	public static class AppFragment extends Fragment {

		/**
		 * The layout id travels in the arguments Bundle, so a fragment the system recreates still
		 * inflates the same layout.
		 */
		public static AppFragment newInstance(int layout) {
			AppFragment f = new AppFragment();
			Bundle args = new Bundle();
			args.putInt("layout", layout);
			f.setArguments(args);
			return f;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The tag passed to the activity is the Element name, which is how mElements finds the
			// owning element.
			View rootView = inflater.inflate(getArguments().getInt("layout"), container, false);
			((MainActivity) getActivity()).onCreateView(getTag(), rootView);
			return rootView;
		}
	}

	private abstract class Element {

		String name;
		Fragment mFragment;

		public Element(int nameId, final int layout) {
			// The upper-cased name is the fragment tag and the mElements key, so names must be
			// distinct.
			this.name = getString(nameId).toUpperCase(new Locale(state.lang));
			class TabListener implements ActionBar.TabListener {
				@Override
				public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
				}

				@Override
				public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
					// On first selection, a fragment already registered under the tag is reused;
					// otherwise a new one is added in the supplied transaction. Later selections
					// show the fragment instead.
					if (mFragment == null) {
						FragmentManager fm = getSupportFragmentManager();
						mFragment = fm.findFragmentByTag(Element.this.name);
						if (mFragment == null) {
							mFragment = AppFragment.newInstance(layout);
							ft.add(R.id.main, mFragment, Element.this.name);
						}
					} else {
						onShow();
					}
				}

				@Override
				public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
					onHide();
				}
			}
			// Tabs are indexed in construction order: scheme 0, map 1, plan 2. The index numbers
			// in onCreate rely on this order.
			actionBar.addTab(actionBar.newTab().setTag(nameId).setText(nameId).setTabListener(new TabListener()));
			mElements.put(this.name, this);
		}

		public abstract void onCreateView(View view);

		protected void onShow() {
			getSupportFragmentManager().beginTransaction().show(mFragment).commit();
		}

		protected void onHide() {
			getSupportFragmentManager().beginTransaction().hide(mFragment).commit();
		}
	}

	private class ElementScheme extends Element {

		public ElementScheme(int nameId, int layout) {
			super(nameId, layout);
		}

		@Override
		public void onCreateView(View view) {
			scheme.setView(view);
		}

		@Override
		protected void onShow() {
			super.onShow();
		}

		@Override
		protected void onHide() {
			super.onHide();
		}
	}

	private abstract class ElementProjection extends Element {

		private Projection projection;
		protected Overlay[] exits;
		private MarkersManager markersManager;
		private MarkersManager.ClickListener markersManagerListener;
		private TouchImageView2.ClickListener clickListener;
		/**
		 * Stays (-1, -1) until setCenter is called.
		 */
		private Point center = new Point(-1, -1);

		public ElementProjection(int nameId, int layout) {
			super(nameId, layout);
		}

		abstract protected Model.ProjectionInfo getProjectionInfo();

		abstract protected Projection getProjection(ImageView imageView, Projection.ImageReadyListener listener);

		abstract protected Overlay[] assignExits(Model.Exit[] exits);
		
		/**
		 * The center is stored for the next onImageReady and is applied at once only if the
		 * fragment already has a view.
		 */
		public void setCenter(Point center) {
			this.center = center;
			if (mFragment != null) {
				View view = mFragment.getView();
				if (view != null) {
					TouchImageView2 img = (TouchImageView2)(projection.getImage());
					img.panTo(center);
				}
			}
		}
		
		@Override
		public void onCreateView(View view) {
			// The projection is made only once the view is inflated. The image is set here if a
			// station is already chosen; otherwise setup sets it later.
			projection = getProjection((ImageView) view.findViewById(R.id.Loadable), new Projection.ImageReadyListener() {
				@Override
				public void onImageReady(ImageView img) {
					ElementProjection.this.onImageReady((TouchImageView2) img);
				}
			});
			if (state.station != null) {
				projection.setImage(getProjectionInfo(), state.station.id);
			}
		}

		public void setup() {
			Model.ProjectionInfo projection = getProjectionInfo();
			// exits is null when the station lacks this projection or it has no exits. assignExits
			// registers the markers with exitsManager.
			exits = projection != null && projection.exits != null ? assignExits(projection.exits) : null;
			// Needs state.station to be non-null. If the view does not exist yet, onCreateView
			// sets the image when it does.
			if (mFragment != null && mFragment.getView() != null) {
				this.projection.setImage(projection, state.station.id);
			}
		}

		protected void onImageReady(TouchImageView2 img) {
			img.moveTo(center, 3);
			// Overlays are cleared and re-added on every ready image so they match the current
			// exits.
			img.clearOverlays();
			if (exits != null) {
				for (Overlay o : exits) {
					img.addOverlay(o);
				}
				if (markersManagerListener == null) {
					markersManagerListener = new MarkersManager.ClickListener() {
						@Override
						public void onClick(BitmapOverlay o) {
							exitsManager.onClick(o);
						}
					};
				}
				// The click listener is attached only once. It reads the markersManager field,
				// which is replaced below on each ready image, so clicks always hit the current
				// exits.
				if (clickListener == null) {
					clickListener = new TouchImageView2.ClickListener() {
						@Override
						public void onClick(float x, float y) {
							markersManager.onClick((int) x, (int) y);
						}
					};
					img.addListener(clickListener);
				}
				// The cast holds because ExitsManager.assign returns its Marker objects, which
				// extend BitmapOverlay.
				markersManager = new MarkersManager((BitmapOverlay[]) exits, markersManagerListener);
			}
		}

		@Override
		protected void onShow() {
			super.onShow();
			if (projection != null) {
				projection.show();
			}
		}

		@Override
		protected void onHide() {
			super.onHide();
			if (projection != null) {
				projection.hide();
			}
		}

	}

	private class ElementMap extends ElementProjection {

		public ElementMap(int nameId, int layout) {
			super(nameId, layout);
		}

		@Override
		protected Projection getProjection(ImageView view, Projection.ImageReadyListener listener) {
			return new MapProjection(application, view, listener);
		}

		@Override
		protected Model.ProjectionInfo getProjectionInfo() {
			return state.station.map;
		}

		@Override
		protected Overlay[] assignExits(Model.Exit[] exits) {
			// "map" is this set's key and "plan" is the tag of the linked set, so a map click
			// resolves through the plan's markers.
			return exitsManager.assign("map", "plan", exits);
		}
		
	}

	@SuppressLint("NewApi")
	private class ElementPlan extends ElementProjection {

		public ElementPlan(int nameId, int layout) {
			super(nameId, layout);
		}

		@Override
		protected void onImageReady(TouchImageView2 img) {
			super.onImageReady(img);
		}

		@Override
		protected Projection getProjection(ImageView view, Projection.ImageReadyListener listener) {
			return new PlanProjection(application, view, listener);
		}

		@Override
		protected Model.ProjectionInfo getProjectionInfo() {
			return state.station.plan;
		}

		@Override
		protected Overlay[] assignExits(Model.Exit[] exits) {
			return exitsManager.assign("plan", "map", exits);
		}

	}

	public void onCreateView(String tag, View view) {
		mElements.get(tag).onCreateView(view);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ViewServer.get(this).addWindow(this);
		application.context = this;
		// DEBUG is the constant false, so the second address is the one used.
		application.serverUri = BuildConfig.DEBUG ? "http://dev.transit-data.example/data" : "http://transit-data.example/data/";
		try {
			application.dataPathFile = Build.VERSION.SDK_INT < 8 ? getExternalFilesDir(null) : new File(Environment.getExternalStorageDirectory(), "Android/data/" + getPackageName() + "/files/");
			application.dataPath = application.dataPathFile.getAbsolutePath();
			File file = new File(application.dataPath, "schemes.xml");
			// Assets are copied only when schemes.xml is missing. An IOException is just logged
			// and startup goes on.
			if (!file.exists()) {
				application.dataPathFile.mkdir();
				FileUtils.copyAssetFolder(application.context, "data", application.dataPathFile);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		setContentView(R.layout.activity_main);

		final Drawable colorDrawable = getResources().getDrawable(R.drawable.line_circle);

		actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setTitle(R.string.select_station);
		actionBar.setIcon(colorDrawable);

		// key is the tag of the linked marker. Plan markers are tagged "map", so "map" means a
		// plan exit was selected: the plan is centered there and tab 2 is shown.
		exitsManager = new ExitsManager(this, new ExitsManager.SelectionListener() {
			@Override
			public void onSelect(Object key, Point position) {
				int index;
				if (key.equals("map")) {
					elPlan.setCenter(position);
					index = 2;
				} else {
					elMap.setCenter(position);
					index = 1;
				}
				actionBar.setSelectedNavigationItem(index);
			}
		});

		// The elements must exist before Scheme's ready callback calls their setup. Their order
		// also fixes the tab indices.
		elScheme = new ElementScheme(R.string.scheme, R.layout.fragment_scheme);
		elMap = new ElementMap(R.string.map, R.layout.fragment_projection);
		elPlan = new ElementPlan(R.string.plan, R.layout.fragment_projection);
		scheme = new Scheme(this, application.getDataPathFile(), new Scheme.ReadyListener() {
			
			@Override
			public void onReady(Model.Station station) {
				state.station = station;
				actionBar.setTitle(state.station.name);
				colorDrawable.setColorFilter(state.station.line.color, PorterDuff.Mode.SRC_ATOP);
				elMap.setup();
				elPlan.setup();
				// Index 1 is the map tab.
				actionBar.setSelectedNavigationItem(1);
			}
		});
		application.getUpdater().addListener(new Updater.StateListener() {
			@Override
			public void onStateChanged(int state, Object... extra) {
				// Only for DONE with a station selected. extra[0] says whether the station must be
				// reloaded. Both projections are rebuilt either way.
				if (state == Updater.State.DONE && MainActivity.this.state.station != null) {
					// extra[0] is read as a Boolean telling whether the station must be reloaded.
					if ((Boolean) extra[0]) {
						scheme.loadStation(MainActivity.this.state.station.id);
					}
					elMap.setup();
					elPlan.setup();
				}
			}
		});
		
		// Loading starts here; onReady fires later and fills state.station.
		scheme.setScheme(state.city, state.lang);
	}

	@Override
	public void onDestroy() {
		ViewServer.get(this).removeWindow(this);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		ViewServer.get(this).setFocusedWindow(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		boolean result;

		if (id == R.id.action_setup) {
			// Both dialogs are created on first use and then reused.
			if (setupDialog == null) {
				setupDialog = new SetupDialog(application);
			}
			setupDialog.setup();
			result = true;
		} else if (id == R.id.action_update) {
			if (updateDialog == null) {
				updateDialog = new UpdateDialog(application);
			}
			updateDialog.update(state.city, state.lang);
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
