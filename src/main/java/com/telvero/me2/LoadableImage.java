/*
 * Shows an image file in an ImageView and reports progress through integer states. setImage
 * reports EMPTY when there is no file name and ABSENT when the file is missing. Otherwise it
 * reports DECODING and decodes on a new thread: SVG is rendered at its document size, anything
 * else goes through BitmapFactory. The result is installed on the UI thread before READY is
 * reported. loadImage downloads the file into its directory through the DownloadManager and
 * re-enters setImage on DONE.
 */
package com.telvero.me2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.widget.ImageView;

import com.caverock.androidsvg.SVG;
import com.telvero.me2.utils.DownloadManager;

import java.io.File;
import java.io.FileInputStream;

public class LoadableImage {

	/**
	 * key, uri and fileName are kept from the last setImage so that loadImage and the download
	 * callback can reuse them.
	 */
	protected String uri, fileName;
	protected DownloadManager downloadManager;
	protected ImageView imageView;
	protected StateListener listener;
	protected Object key;
	private Bitmap bitmap;

	public static class State {
		public static final int ERROR = -1;
		public static final int EMPTY = 0;
		public static final int ABSENT = 1;
		public static final int LOADING = 2;
		public static final int DECODING = 3;
		public static final int READY = 4;
	}

	public LoadableImage(ImageView imageView, DownloadManager downloadManager, StateListener listener) {
		this.downloadManager = downloadManager;
		this.imageView = imageView;
		this.listener = listener;
	}

	public void setImage(Object key, String uri, String fileName) {
		this.key = key;
		this.uri = uri;
		this.fileName = fileName;
		if (fileName == null) {
			listener.onStateChanged(State.EMPTY);
		} else {
			final File file = new File(fileName);
			if (!file.exists()) {
				listener.onStateChanged(State.ABSENT);
			} else {
				listener.onStateChanged(State.DECODING);
				new Thread() {
					@Override
					public void run() {
						String ext = null;
						// i > 0 takes the text after the last dot, so "/d/a.svg" gives "svg". A
						// name with no dot leaves ext null and falls to BitmapFactory.
						int i = fileName.lastIndexOf('.');
						if (i > 0) {
							ext = fileName.substring(i + 1);
						}
						// The new bitmap is made aside: the one on screen is recycled only once the view
						// has let it go, on the UI thread.
						final Bitmap decoded;
						if (ext != null && ext.equalsIgnoreCase("svg")) {
							try {
								FileInputStream in = new FileInputStream(file);
								SVG svg;
								try {
									svg = SVG.getFromInputStream(in);
								} finally {
									in.close();
								}
								decoded = Bitmap.createBitmap((int) svg.getDocumentWidth(), (int) svg.getDocumentHeight(), Bitmap.Config.ARGB_8888);
								svg.renderToCanvas(new Canvas(decoded));
							} catch (Exception e) {
								e.printStackTrace();
								// This ERROR is reported from the decoding thread, not the UI
								// thread as READY is.
								listener.onStateChanged(LoadableImage.State.ERROR, e.getLocalizedMessage());
								return;
							}
						} else {
							decoded = BitmapFactory.decodeFile(fileName);
						}
						imageView.post(new Runnable() {
							@Override
							public void run() {
								try {
									// decodeFile returns null for an undecodable file. The view
									// then keeps its old bitmap, yet READY is still reported.
									if (decoded != null) {
										imageView.setImageBitmap(decoded);
										if (bitmap != null) {
											bitmap.recycle();
										}
										bitmap = decoded;
									}
									listener.onStateChanged(LoadableImage.State.READY);
								} catch (OutOfMemoryError e) {
									listener.onStateChanged(LoadableImage.State.ERROR, e.getLocalizedMessage());
								}
							}
						});
					}
				}.start();
			}
		}
	}

	public void loadImage() {
		listener.onStateChanged(State.LOADING);
		// fileName must be non-null and contain a separator. The substring up to the last
		// separator is the target directory, so "/d/a.png" gives "/d".
		downloadManager.push(key, uri, fileName.substring(0, fileName.lastIndexOf(File.separator)), new DownloadManager.StateListener() {
			@Override
			public void onStateChanged(int state, DownloadManager.Order order, Object arg) {
				// Callbacks for any key but the current one are ignored, since setImage may have
				// switched keys while the download ran.
				if (LoadableImage.this.key != null && LoadableImage.this.key.equals(order.getKey())) {
					// DONE reloads through setImage. PROGRESS maps to LOADING and anything else
					// to ERROR.
					if (state == DownloadManager.State.DONE) {
						setImage(key, uri, fileName);
					} else {
						listener.onStateChanged(state == DownloadManager.State.PROGRESS ? State.LOADING : State.ERROR, arg);
					}
				}
			}
		});
	}

}
