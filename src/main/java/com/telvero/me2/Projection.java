/*
 * Wraps an ImageView in an inflated layout that shows either the image or a placeholder panel with
 * a message, two progress bars and one button. State events from the loadable image and from the
 * updater all go through the inner StateListener. It switches the views on the UI thread and
 * records the current state and the last in-progress step. The button reads those two fields to
 * choose between loading, retrying and checking for updates. setImage builds the server URI and
 * local file path from the projection info and passes them to the loadable image. The constructor
 * must run first, because it moves the image view into the layout.
 */
package com.telvero.me2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvero.me2.utils.DownloadManager;

// клас картосхеми та плану
public class Projection {
  /**
   * Extra states sent through the same listener as the LoadableImage states. IDLE marks that no
   * step has run since the last setImage.
   */
  private static class State {
    public static final int IDLE = -2;
    public static final int UPDATE_LOADING = 6;
    public static final int UPDATE_PROCESSING = 7;
  }

  // listener перевірки обновлень
  private Updater.StateListener updaterListener = new Updater.StateListener() {
    @Override
    public void onStateChanged(int state, Object... args) {
      // Maps updater states onto this class's states. ERROR passes the first argument on as the
      // error detail. LOADING forwards its arguments only when there are any. DONE only
      // unregisters this listener, so later updates stop reaching this view, and it emits no state
      // of its own.
      switch (state) {
      case Updater.State.ERROR:  // помилка
        listener.onStateChanged(LoadableImage.State.ERROR, args[0]);
        break;
      case Updater.State.PROCESSING:
        listener.onStateChanged(State.UPDATE_PROCESSING);
        break;
      case Updater.State.LOADING:   // закачування файлу
        if (args.length > 0)
          listener.onStateChanged(State.UPDATE_LOADING, args);
        else
          listener.onStateChanged(State.UPDATE_LOADING);
        break;
      case Updater.State.DONE:
        application.getUpdater().removeListener(updaterListener);
        break;
      }
    }
  };

  /**
   * The single entry point for state changes. The loadable image also gets it in the constructor.
   */
  private StateListener listener = new StateListener();

  /**
   * The last state handled by StateListener. The button's click handler reads it to decide what to
   * do.
   */
  private int state;
  /**
   * The last in-progress step (LOADING, UPDATE_LOADING, DECODING or UPDATE_PROCESSING). It is
   * reset to IDLE by setImage and used to pick the retry action after an ERROR.
   */
  private int prevState;
  /**
   * Server URI of the current image. It is also the key for looking up download progress.
   */
  private String uri;
  private Model.ProjectionInfo projectionInfo;
  private int stationId;

  private MainActivity.Application application;
  private ImageView imageView;
  private ProjectionLoadableImage loadableImage;
  private ImageReadyListener imageReadyListener;

  private class StateListener implements com.telvero.me2.StateListener {
    @Override
    public void onStateChanged(final int state, final Object... args) {
      // Every event is posted to the UI thread because each branch changes views.
      application.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Only a READY image is shown instead of the placeholder.
          if (state == LoadableImage.State.READY) {
            imageView.setVisibility(View.VISIBLE);
            viewNoImage.setVisibility(View.GONE);
            Projection.this.state = state;
            if (imageReadyListener != null) {
              imageReadyListener.onImageReady(imageView);
            }
          } else {
            imageView.setVisibility(View.GONE);
            viewNoImage.setVisibility(View.VISIBLE);
  
            switch (state) {
            case LoadableImage.State.ERROR: // помилка
              String message;
              // Projection.this.state still holds the state before this event, because it is
              // assigned only after the switch. An error during image download (LOADING) shows the
              // image URI, and any other error is reported as an update error.
              if (Projection.this.state == LoadableImage.State.LOADING)
                message = application.getContext().getString(R.string.ImageLoadngError) + "\r\n" + uri;
              else
                message = application.getContext().getString(R.string.update_error);
  
              viewMessage.setText(message + "\r\n" + args[0]);
              viewDecoding
                  .setVisibility(View.GONE);
              viewLoading
                  .setVisibility(View.GONE);
              viewButton.setText(R.string.repeat);
              viewButton
                  .setVisibility(View.VISIBLE);
              break;
            case LoadableImage.State.EMPTY:
              viewMessage.setText(msgNotDefined);
              viewDecoding
                  .setVisibility(View.GONE);
              viewLoading
                  .setVisibility(View.GONE);
              viewButton.setText(R.string.check_updates);
              viewButton
                  .setVisibility(View.VISIBLE);
              break;
            case LoadableImage.State.ABSENT:
              // The size is shown in kilobytes with two decimals. For example, size 2048 gives
              // 2048 / 10.24 = 200, rounded to 200, then 200 / 100. = 2.0.
              viewMessage.setText(String.format(
                  application.getContext().getString(msgNotLoaded),
                  Math.round(projectionInfo.size / 10.24) / 100.,
                  "Кбайт"));

              viewDecoding
                  .setVisibility(View.GONE);
              viewLoading
                  .setVisibility(View.GONE);
              viewButton.setText(R.string.load);
              viewButton
                  .setVisibility(View.VISIBLE);
              break;
            case LoadableImage.State.LOADING: // закачування файлу
            case State.UPDATE_LOADING: // закачування файлу обновлення
              // A repeat of the current state is only a progress update, so it needs args[0]. The
              // state is saved into the progress record's extra field so that
              // ProjectionLoadableImage can replay it later. The first event of a state sets up
              // the panel, and its progress defaults to 0 when it has no arguments.
              if (Projection.this.state == state) {
                GlobalDM.Progress p = application.getDownloadManager().getProgress(uri);
                if (p != null)
                  p.extra = state;
                viewLoading
                    .setProgress((Integer) args[0]);
              } else {
                viewMessage.setText(state == LoadableImage.State.LOADING ? R.string.ImageLoadng : R.string.update_loading);
                viewDecoding
                    .setVisibility(View.GONE);
                viewLoading
                    .setProgress(args.length > 0 ? (Integer) args[0] : 0);
                viewLoading
                    .setVisibility(View.VISIBLE);
                viewButton.setText(R.string.cancel);
                viewButton
                    .setVisibility(View.VISIBLE);
                prevState = state;
              }
              break;
            case LoadableImage.State.DECODING: // декодування закачаного файлу
              viewMessage.setText(R.string.ImageDecoding);
              viewDecoding
                  .setVisibility(View.VISIBLE);
              viewLoading
                  .setVisibility(View.GONE);
              viewButton
                  .setVisibility(View.GONE);
              prevState = state;
              break;
            case State.UPDATE_PROCESSING: // перевірка обновлень
              viewMessage.setText(R.string.update_checking);
              viewDecoding
                  .setVisibility(View.GONE);
              viewLoading
                  .setVisibility(View.VISIBLE);
              viewButton.setText(R.string.cancel);
              viewButton
                  .setVisibility(View.VISIBLE);
              prevState = state;
              break;
            }
            Projection.this.state = state;
          }
        }
      });
    }
  }

  /**
   * Attaches to a download that is already running for the same key instead of starting a new one.
   */
  private class ProjectionLoadableImage extends LoadableImage {
    public ProjectionLoadableImage(ImageView imageView, GlobalDM downloadManager,
                                   com.telvero.me2.StateListener listener) {
      super(imageView, downloadManager, listener);
    }

    @Override
    public void setImage(Object key, String uri, String fileName) {
      if (fileName == null) {
        super.setImage(key, uri, fileName);
      } else {
        GlobalDM.Progress p = ((GlobalDM) downloadManager).getProgress(key);
        // A download for this key is already running, so it is not restarted. The fields are taken
        // over and the last known state is replayed: ERROR if it failed, otherwise the state saved
        // in p.extra.
        if (p == null) {
          super.setImage(key, uri, fileName);
        } else {
          this.key = key;
          this.uri = uri;
          this.fileName = fileName;

          // p.arg is passed on as the event arguments, so the listener gets the error detail or
          // the progress value.
          listener.onStateChanged(p.state == DownloadManager.State.ERROR ? LoadableImage.State.ERROR : (Integer) p.extra, p.arg);
        }
      }
    }
  
  }

  /**
   * Called on the UI thread each time a READY state arrives, with the shown image view.
   */
  public abstract static class ImageReadyListener {
    public abstract void onImageReady(ImageView iv);
  }

  protected ViewGroup layout;

  private View viewNoImage;
  private Button viewButton;
  private TextView viewMessage;
  private ProgressBar viewDecoding;
  private ProgressBar viewLoading;
  private int msgNotDefined;
  private int msgNotLoaded;

  public Projection(MainActivity.Application application, int msgNotDefined, int msgNotLoaded,
                    ImageView imageView, ImageReadyListener imageReadyListener) {
    this.loadableImage = new ProjectionLoadableImage(imageView, application.getDownloadManager(), listener);
    this.application = application;

    this.imageView = imageView;
    this.msgNotDefined = msgNotDefined;
    this.msgNotLoaded = msgNotLoaded;
    this.imageReadyListener = imageReadyListener;

    // The image view is taken out of its parent and put inside the inflated projection layout.
    // That layout is then added to the original parent, after its other children.
    ViewGroup parent = (ViewGroup) imageView.getParent();
    parent.removeView(imageView);
    LayoutInflater inflater = (LayoutInflater) application.getContext()
                                 .getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    layout = (ViewGroup) inflater.inflate(R.layout.projection, null);
    layout.addView(imageView);
    parent.addView(layout);

    viewNoImage = layout.findViewById(R.id.noimage);
    viewMessage = (TextView)layout.findViewById(R.id.message);
    viewDecoding = (ProgressBar)layout.findViewById(R.id.decoding);
    viewLoading = (ProgressBar)layout.findViewById(R.id.loading);
    viewButton = (Button)layout.findViewById(R.id.button);
    viewButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // An ABSENT image is not loaded yet, so the button starts the download.
        if (state == LoadableImage.State.ABSENT)
          loadableImage.loadImage();
        else if (state == LoadableImage.State.ERROR) {
          // Retry after an error, chosen by the step that failed. A decode failure reruns
          // setImage, a failure during an update repeats the update, and anything else reloads the
          // image.
          if (prevState == LoadableImage.State.DECODING) {
            // Reruns setImage with the saved projection and station. This also resets prevState to
            // IDLE.
            setImage(projectionInfo, stationId);
          } else if (prevState == State.UPDATE_LOADING || prevState == State.UPDATE_PROCESSING) {
            application.getUpdater().update(true);
          } else {
            loadableImage.loadImage();
          }
        } else if (state == LoadableImage.State.EMPTY) { // перевірка обновлень
          // EMPTY means no projection is defined. The checking screen is shown before the
          // listener is registered, so updater events arrive on top of it.
          listener.onStateChanged(State.UPDATE_PROCESSING);
          application.getUpdater().addListener(updaterListener);
          application.getUpdater().update();
        }
      }
    });
  }

  public ImageView getImage() {
    return imageView;
  }

  /**
   * Resets prevState so that a retry never acts on the step of an earlier image. A null projection
   * passes null key, URI and file to the loadable image. Otherwise the URI serves as both key and
   * URI. For example, cityLang "en", a MAP and file "a.png" give "/en/maps/a.png", appended to
   * both the server URI and the data path.
   */
  public void setImage(Model.ProjectionInfo pi, int stationId) {
    this.projectionInfo = pi;
    this.stationId = stationId;
    prevState = State.IDLE;

    if (pi == null)
      loadableImage.setImage(null, null, null);
    else {
      String cityLang = application.getCityLang();
      // A map goes under /maps/, any other type under /plans/. The same relative path is used on
      // the server and in the local data directory.
      String file = "/" + cityLang + (pi.getType() == Model.ProjectionType.MAP ? "/maps/" : "/plans/") + pi.file;
      uri = application.getServerUri() + file;
      loadableImage.setImage(uri, uri, application.getDataPath() + file);
    }
  }

  public void show() {
  }

  /**
   * Removes the updater listener so update events stop while hidden. It is added only by the
   * button in the EMPTY state.
   */
  public void hide() {
    application.getUpdater().removeListener(updaterListener);
  }

}
