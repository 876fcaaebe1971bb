/*
 * Shows a full-screen dialog that follows the updater and the projections loader through their
 * states. The views and one state listener are set up in the dialog's onCreate, which show
 * triggers, so update shows the dialog before it starts the updater. Each callback is applied on
 * the UI thread and records the mode in state, and the three button handlers switch on that mode.
 * When the updater's DONE brings projections to load, they go to the ProjectionsLoader for
 * selection. The loader's SELECTED updates the size text, and its DONE comes back as the updater's
 * DONE.
 */
package com.telvero.me2;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class UpdateDialog {

	private Dialog dialog;
	private MainActivity.Application application;

	/**
	 * The last mode applied by the listener or by setLoadingState.
	 */
	private int state;
	/**
	 * Fetched from the application on the first DONE that has projections to load.
	 */
	private ProjectionsLoader plansDownloader;
	/**
	 * The same listener is given to both the updater and the loader, so both report through one
	 * switch.
	 */
	private Updater.StateListener listener;

	private TextView viewMessage;
	private TextView viewMessage2;
	private View viewSelectButtons;
	private View viewProgress;
	private ProgressBar viewProgressBar;
	private Button btnMiddle;
	private View viewButtons;
	private Button btnLeft;
	private Button btnRight;
	private GridView viewList;

	public UpdateDialog(MainActivity.Application application) {
		this.application = application;
		dialog = new Dialog(application.getContext(),
				android.R.style.Theme_NoTitleBar) {

			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);

				View view = getLayoutInflater().inflate(
						R.layout.fragment_update, null);

				viewMessage = (TextView) view.findViewById(R.id.message);
				viewMessage2 = (TextView) view.findViewById(R.id.message2);
				viewSelectButtons = view.findViewById(R.id.select_buttons);
				viewProgress = view.findViewById(R.id.progress);
				viewProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
				btnMiddle = (Button) view.findViewById(R.id.middle);
				viewButtons = view.findViewById(R.id.buttons);
				btnLeft = (Button) view.findViewById(R.id.left);
				btnRight = (Button) view.findViewById(R.id.right);
				viewList = (GridView) view.findViewById(R.id.list);

				listener = new Updater.StateListener() {

					@Override
					public void onStateChanged(final int state, final Object... args) {
						application.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// ERROR carries its message in args[0], LOADING its progress,
								// SELECTED the selected size in bytes; the loader's DONE refreshes
								// the list.
								switch (state) {
								case Updater.State.ERROR:
									viewMessage.setText(R.string.update_error);
									// The error text arrives as args[0] and is shown under the
									// headline.
									viewMessage2.setText((CharSequence) args[0]);
									viewMessage2.setVisibility(View.VISIBLE);
									viewSelectButtons.setVisibility(View.GONE);
									viewProgress.setVisibility(View.GONE);
									viewList.setVisibility(View.GONE);
									viewButtons.setVisibility(View.VISIBLE);
									btnLeft.setText(R.string.repeat);
									btnLeft.setEnabled(true);
									btnRight.setText(R.string.cancel);
									btnMiddle.setVisibility(View.GONE);
									UpdateDialog.this.state = state;
									break;

								case Updater.State.PROCESSING:
									viewMessage.setText(R.string.update_checking);
									viewMessage2.setVisibility(View.GONE);
									viewSelectButtons.setVisibility(View.GONE);
									viewProgress.setVisibility(View.GONE);
									viewList.setVisibility(View.GONE);
									viewButtons.setVisibility(View.GONE);
									btnMiddle.setText(R.string.cancel);
									btnMiddle.setVisibility(View.VISIBLE);
									UpdateDialog.this.state = state;
									break;

								case Updater.State.LOADING:
									// The first LOADING switches the layout and resets the bar.
									// Later ones only move the bar.
									if (UpdateDialog.this.state == state) {
										viewProgressBar.setProgress((Integer) args[0]);
									} else {
										viewProgressBar.setProgress(0);
										viewProgress.setVisibility(View.VISIBLE);
										viewList.setVisibility(View.GONE);
										setLoadingState();
									}
									break;

								case Updater.State.DONE:
									UpdateDialog.this.state = state;

									Log.v("me2", args.length + " " + args[0]);
									SparseArray<Model.ProjectionInfo[]> toLoad;
									// When args[1] is absent or null, the list is fetched from the
									// updater.
									if (args.length == 1 || args[1] == null) {
										toLoad = application.getUpdater().getProjectionsToLoad();
									} else {
										toLoad = (SparseArray<Model.ProjectionInfo[]>) args[1];
									}
									if (toLoad == null) {
										// args[0] is a Boolean: true shows update_ok and false
										// shows update_nothing.
										viewMessage.setText((Boolean) args[0] ? R.string.update_ok
												: R.string.update_nothing);
										viewMessage2.setVisibility(View.GONE);
										viewProgress.setVisibility(View.GONE);
										viewList.setVisibility(View.GONE);
										viewButtons.setVisibility(View.GONE);
										btnMiddle.setText(R.string.ok);
										btnMiddle.setVisibility(View.VISIBLE);
									} else {
										if (plansDownloader == null) {
											plansDownloader = application.getProjectionsLoader();
										}
										// Passes the list, the grid to fill and this listener,
										// which then receives SELECTED and DONE.
										plansDownloader.prepare(toLoad, viewList, listener);

										viewMessage.setText(R.string.update_download);
										viewMessage2.setText(application.getContext().getString(
												R.string.update_download_info, 0.0, "Мб"));
										viewMessage2.setVisibility(View.VISIBLE);
										viewSelectButtons.setVisibility(View.VISIBLE);
										viewProgress.setVisibility(View.GONE);
										viewList.setVisibility(View.VISIBLE);
										viewButtons.setVisibility(View.VISIBLE);
										btnLeft.setText(R.string.update_download_now);
										// Stays disabled until a SELECTED reports a selection
										// larger than zero.
										btnLeft.setEnabled(false);
										btnRight.setText(R.string.update_download_later);
										btnMiddle.setVisibility(View.GONE);
									}
									break;

								case ProjectionsLoader.State.SELECTED: {
									// 5242880 bytes gives round(5242880 / 10485.76) = 500, then
									// 500 / 100.0 = 5.0 in the text.
									double s = (Integer) args[0];
									viewMessage2.setText(application.getContext().getString(
											R.string.update_download_info,
											Math.round(s / (1024 * 10.24)) / 100.0, "Мб"));
									btnLeft.setEnabled(s > 0);
									break;
								}

								case ProjectionsLoader.State.DONE: {
									Object[] os = {
											true,
											application.getUpdater().getProjectionsToLoad() };
									// Re-enters as DONE through runOnUiThread, with true and a
									// fresh list from the updater.
									onStateChanged(Updater.State.DONE, os);
									break;
								}

								default:
									break;
								}
							}

						});
					}

				};
				// Registered once, when the dialog is first created.
				application.getUpdater().addListener(listener);

				view.findViewById(R.id.select_all)
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Selection changes come back through the listener as SELECTED.
								plansDownloader.selectAll();
							}

						});
				view.findViewById(R.id.select_none)
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								plansDownloader.selectNone();
							}

						});

				View.OnClickListener onClickListener = new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// In ERROR the left button retries with update(true). In DONE it starts
						// downloading the selection.
						if (view == btnLeft) {
							switch (state) {
							case Updater.State.ERROR:
								application.getUpdater().update(true);
								break;

							case Updater.State.DONE:
								// Sets state to LOADING first, so the loader's LOADING callbacks
								// only move the bar.
								setLoadingState();
								plansDownloader.load();
								break;

							default:
								break;
							}
						} else if (view == btnMiddle) {
							switch (state) {
							case Updater.State.LOADING:
								// Null while the updater's own download runs.
								if (plansDownloader != null) {
									plansDownloader.cancel();
								}
								break;

							// The middle button reads cancel in PROCESSING and ok in DONE, and
							// here it only dismisses the dialog.
							case Updater.State.PROCESSING:
							case Updater.State.DONE:
								dialog.dismiss();
								break;

							default:
								break;
							}
						} else if (view == btnRight) {
							switch (state) {
							case Updater.State.ERROR:
							case Updater.State.DONE:
								dialog.dismiss();
								break;

							default:
								break;
							}
						}
					}

				};
				btnLeft.setOnClickListener(onClickListener);
				btnMiddle.setOnClickListener(onClickListener);
				btnRight.setOnClickListener(onClickListener);

				// IDLE matches no case, so the layout stays as inflated.
				listener.onStateChanged(Updater.State.IDLE);

				setContentView(view);
			}

		};
	}

	/**
	 * show runs onCreate, which registers the listener before the updater is started.
	 */
	public void update(String city, String lang) {
		dialog.show();
		application.getUpdater().update();
	}

	/**
	 * Setting state LOADING makes later LOADING calls only update progress, and it makes the
	 * middle button cancel.
	 */
	private void setLoadingState() {
		// Hides the selection and the bottom buttons, leaving the middle button to cancel.
		viewMessage.setText(R.string.update_loading);
		viewMessage2.setVisibility(View.GONE);
		viewSelectButtons.setVisibility(View.GONE);
		viewButtons.setVisibility(View.GONE);
		btnMiddle.setVisibility(View.VISIBLE);
		state = Updater.State.LOADING;
	}

}
