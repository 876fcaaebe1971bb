/*
 * Shows a per-station list of map and plan files in a GridView, lets the user pick which to
 * download, and keeps the total size of the picked files. prepare must be called first: it stores
 * the listener and fills the rows. The listener receives SELECTED with the running size total and
 * DONE with an error flag. load queues each picked file with the download manager. The download
 * listener writes progress into the row data and sends DONE once no download is in process. cancel
 * cancels the downloads registered with that listener.
 */
package com.telvero.me2;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvero.me2.utils.DownloadManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProjectionsLoader {
  private MainActivity.Application application;
  private Updater.StateListener listener;
  private BaseAdapter adapter;
  private List<ListElement> data = new ArrayList<ListElement>();
  private DownloadManager.StateListener downloaderListener;

  public static class State {
    public static final int SELECTED = 11;
    public static final int DONE = 12;
  }

  public ProjectionsLoader(final MainActivity.Application application) {
    this.application = application;
    adapter = new Adapter(application.getContext(), data);
    downloaderListener = new DownloadManager.StateListener() {
      // Once any download reports ERROR, this stays true for the rest of this loader's life.
      boolean hasErrors = false;

      @Override
      public void onStateChanged(final int state, final DownloadManager.Order order, final Object arg) {
        application.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (state == DownloadManager.State.PROGRESS) {
              ((ListElement.PlanData) order.getKey()).progress = (Integer) arg;
              adapter.notifyDataSetChanged();
            } else {
              if (state == DownloadManager.State.ERROR)
                hasErrors = true;

              // Once the download manager reports no download in process, DONE is sent.
              if (application.getDownloadManager().size(DownloadManager.SIZE_PROCESS) == 0) {
                listener.onStateChanged(State.DONE, hasErrors);
              }
            }
          }
        });
      }
    };
  }

  /**
   * Sum of the sizes of files with doLoad set. It is kept up to date from the deltas returned by
   * toggleLoad and setLoad.
   */
  int selectedSize = 0;
  /**
   * Maps each file view to the PlanData last bound to it in setupPlanView. Recycled rows are
   * rebound there, so the click handler finds the current data.
   */
  private Map<View, ListElement.PlanData> viewsData = new HashMap<View, ListElement.PlanData>();

  private class OnItemClickListenerListViewItem implements AdapterView.OnItemClickListener {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      ListElement e = data.get(position);

      boolean doLoad = false;
      // XOR is true for a present file that is not yet picked. A row click therefore picks both
      // files if any present one is unpicked, and unpicks both only when all present ones are
      // picked. For example, with the map picked and the plan not, the plan test gives true.
      // toggleLoad then adds 0 for the map and the plan's size.
      if ((e.map.projectionInfo != null) ^ e.map.doLoad) {
        doLoad = true;
      } else if ((e.plan.projectionInfo != null) ^ e.plan.doLoad) {
        doLoad = true;
      }

      selectedSize += e.map.toggleLoad(doLoad) + e.plan.toggleLoad(doLoad);

      view.findViewById(R.id.map).setSelected(doLoad);
      view.findViewById(R.id.plan).setSelected(doLoad);
      listener.onStateChanged(State.SELECTED, selectedSize); 
    }
  }

  private OnItemClickListenerListViewItem onItemClickListenerListViewItem = new OnItemClickListenerListViewItem();

  public void prepare(SparseArray<Model.ProjectionInfo[]> projections, GridView view,
                      Updater.StateListener listener) {

    view.setOnItemClickListener(onItemClickListenerListViewItem);

    this.listener = listener;
    // Each key in projections becomes one row. Array element 0 is the map and element 1 the plan,
    // and a null element hides that half of the row.
    data.clear();
    selectedSize = 0;
    for (int i = 0; i < projections.size(); i++) {
      int station_id = projections.keyAt(i);

      ListElement mp = new ListElement();

      // Every station id in projections must be present in getStations, since its name and line
      // color are read.
      Model.Station station = application.getStations().get(station_id);

      mp.name = station.name;
      mp.color = station.line.color;
      mp.map.projectionInfo = projections.get(station_id)[0];
      mp.plan.projectionInfo = projections.get(station_id)[1];

      data.add(mp);
    }

    view.setAdapter(adapter);
    adapter.notifyDataSetChanged();
  }

  public void selectAll() {
    selectedSize = 0;
    for (ListElement e : data) {
      // setLoad returns the full size of every present file whatever its earlier state, so the
      // total is rebuilt from zero.
      selectedSize += e.map.setLoad(true) + e.plan.setLoad(true);
    }
    adapter.notifyDataSetChanged();
    listener.onStateChanged(State.SELECTED, selectedSize); 
  }

  public void selectNone() {
    selectedSize = 0;
    for (ListElement e : data) {
      // The negative returns are not needed here because the total is simply set to zero.
      e.map.setLoad(false);
      e.plan.setLoad(false);
    }
    adapter.notifyDataSetChanged();
    listener.onStateChanged(State.SELECTED, 0); 
  }

  public void load() {
    for (int i = 0; i < data.size(); i++) {
      ListElement e = data.get(i);
      // Only picked files are pushed. A progress of 0 makes the bar visible on the next redraw.
      e.map.load();
      e.plan.load();
    }
  }

  public void cancel() {
    application.getDownloadManager().cancel(downloaderListener);
  }

  private class Adapter extends ArrayAdapter<ListElement> {
    private Context context;

    public Adapter(Context context, List<ListElement> data) {
      super(context, R.layout.update_element, data);
      this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View fileViewMap, fileViewPlan;

      // A new row gets both file containers filled from the file layout and one shared click
      // handler. Recycled rows keep these.
      if (convertView == null) {
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        convertView = inflater.inflate(R.layout.update_element, parent, false);
        fileViewMap = convertView.findViewById(R.id.map);
        fileViewPlan = convertView.findViewById(R.id.plan);
        inflater.inflate(R.layout.update_element_file, (ViewGroup) fileViewMap, true);
        inflater.inflate(R.layout.update_element_file, (ViewGroup) fileViewPlan, true);

        View.OnClickListener onClickListener = new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            ListElement.PlanData data = viewsData.get(v);
            if (data != null) {
              // Toggles a single file and adds the signed size delta to the total.
              selectedSize += data.toggleLoad(!data.doLoad);
              v.setSelected(data.doLoad);
              listener.onStateChanged(State.SELECTED, selectedSize);
            }
          }
        };

        fileViewMap.setOnClickListener(onClickListener);
        fileViewPlan.setOnClickListener(onClickListener);
      } else {
        fileViewMap = convertView.findViewById(R.id.map);
        fileViewPlan = convertView.findViewById(R.id.plan);
      }

      ListElement e = getItem(position);

      TextView tvName = (TextView) convertView.findViewById(R.id.name);
      tvName.setText(e.name);
      tvName.setBackgroundColor(e.color);

      setupPlanView(fileViewMap, e.map, R.string.map);
      setupPlanView(fileViewPlan, e.plan, R.string.plan);

      return convertView;
    }

    /**
     * A missing file hides its half with INVISIBLE, which keeps the space so the columns stay
     * aligned. The size label uses the same kilobyte rounding as Projection: 5120 gives 500, shown
     * as "5.0 Кб". A progress of -1 hides the bar.
     */
    private void setupPlanView(View view, ListElement.PlanData data, int label) {
      if (data.projectionInfo != null) {
        viewsData.put(view, data);
        ((TextView) view.findViewById(R.id.download_element_type)).setText(label);
        ((TextView) view.findViewById(R.id.download_element_size)).setText(
            Double.toString(Math.round(data.projectionInfo.size / 10.24) / 100.) + " Кб");
        view.setSelected(data.doLoad);
        ProgressBar pb = (ProgressBar) view.findViewById(R.id.download_element_progress);
        if (data.progress >= 0) {
          pb.setProgress(data.progress);
          pb.setVisibility(View.VISIBLE);
        } else
          pb.setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);
      } else
        view.setVisibility(View.INVISIBLE);
    }
  }

  private class ListElement {
    public String name;
    public int color;
    public PlanData map = new PlanData();
    public PlanData plan = new PlanData();

    public class PlanData {
      Model.ProjectionInfo projectionInfo = null;
      boolean doLoad = false;
      int progress = -1;

      /**
       * Returns the change in the total: plus size when switching on, minus size when switching
       * off, and 0 when the state is unchanged or there is no file.
       */
      public int toggleLoad(boolean doLoad) {
        int size = 0;
        if (projectionInfo != null) {
          if (this.doLoad != doLoad)
            size = doLoad ? projectionInfo.size : -projectionInfo.size;
          this.doLoad = doLoad;
        }
        return size;
      }

      /**
       * Unlike toggleLoad, this returns plus or minus size for any present file, even when doLoad
       * does not change.
       */
      public int setLoad(boolean doLoad) {
        int size = 0;
        if (projectionInfo != null) {
          this.doLoad = doLoad;
          size = doLoad ? projectionInfo.size : -projectionInfo.size;
        }
        return size;
      }

      public void load() {
        if (doLoad) {
          // The path has no trailing slash. The remote URI gets "/" and the file name, while the
          // local argument is only the target directory.
          String path = "/" + application.getCityLang() + (projectionInfo.getType() == Model.ProjectionType.MAP ? "/maps" : "/plans");
          application.getDownloadManager().push(this,
              application.getServerUri() + path + "/" + projectionInfo.file,
              application.getDataPath() + path, downloaderListener);
          progress = 0;
        }
      }

    }

  }
}
