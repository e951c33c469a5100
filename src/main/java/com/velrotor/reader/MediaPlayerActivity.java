/*
 * Plays a live video stream in a VideoView sized to the full screen width, keeping the screen on
 * while it plays. Each resume either starts the video after a short delay or first runs
 * ValidateUser on a new thread; toggleResult then starts the video when limited-screen access is
 * granted, and otherwise shows an error dialog. The stream URL is set and prepared asynchronously
 * only after the surface exists, and onPrepared starts playback and hides the spinner. onPause
 * releases the player and clears the layout, so every resume builds both again.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.velrotor.reader.activityhelper.ToggleInterface;
import com.velrotor.reader.activityhelper.ValidateUser;
import com.velrotor.reader.fragments.dialogs.AlertDialogFragment;
import com.velrotor.reader.utilities.AbstractServerActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.Compatibility;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class MediaPlayerActivity extends AbstractServerActivity implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, ToggleInterface, AlertDialogFragment.AlertDialog2Activity {
	private String mediaUrl;
	private MediaPlayer mediaPlayer = null;
	private SurfaceHolder holder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_content_layout);
		// The spinner stays visible until onPrepared hides it.
		setSpinnerState(true);
		setupActionBar();
	}

	private void setupActionBar() {
		if (findViewById(R.id.actionbar_compat) != null) {
			Compatibility.get().setupActionBar(this,
					getString(R.string.webtv));
			ActivityUtility.addIndeterminateProgress(this);
		} else {
			Compatibility.get().removeActionBar(this);
		}
	}

	@Override
	public void setSpinnerState(boolean state) {
		ProgressBar p = (ProgressBar) findViewById(R.id.progress);
		if (state) {
			p.setVisibility(View.VISIBLE);
		} else {
			p.setVisibility(View.GONE);
		}
	}

	protected void onResume() {
		super.onResume();
		if(getResources().getBoolean(R.bool.enable_live_video_validation)){
			new Thread(new ValidateUser(this, this)).start();			
		} else {
			startVideo();
		}
	};

	protected void onPause() {
		super.onPause();
		if (mediaPlayer != null) {
			// Clearing the prepared listener first means this activity no longer receives the
			// prepared callback for the released player.
			mediaPlayer.setOnPreparedListener(null);
			mediaPlayer.release();
			mediaPlayer = null;
		}
		ViewGroup mediaview = (ViewGroup) findViewById(R.id.mediaplayer_layout);
		if (mediaview != null) {
			// Without this, the next resume would add a second VideoView next to the old one.
			mediaview.removeAllViews();
		}
	};

	private void startVideo() {
		// The timer fires after 100 ms on its own thread, so setupVideo is posted through the
		// activity's handler rather than run there.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				getHandler().post(new Runnable() {
					@Override
					public void run() {
						setupVideo();
					}
				});
			}
        }, 100);		
	}
	
	private void setupVideo(){
		View v;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnErrorListener(this);
		ViewGroup mediaview = (ViewGroup) findViewById(R.id.mediaplayer_layout);
		v = new VideoView(this);
		mediaview.addView(v);
		// This must follow addView, which gives the view the parent's layout params that
		// setupAspectRatio casts to RelativeLayout.LayoutParams.
		setupAspectRatio(v);
		mediaUrl = getString(R.string.url_live_video_stream);
		holder = ((SurfaceView) v).getHolder();
		holder.setKeepScreenOn(true);
		holder.addCallback(new SurfaceHolder.Callback() {
			public void surfaceCreated(SurfaceHolder holder) {
				MediaPlayerActivity.this.holder = holder;
				mediaPlayer.setDisplay(MediaPlayerActivity.this.holder);
				MediaPlayerActivity.this.holder.setFixedSize(
						mediaPlayer.getVideoWidth(),
						mediaPlayer.getVideoHeight());

				try {
					// The source is set only once the surface is created. prepareAsync returns at
					// once, and playback begins later in onPrepared. An IOException goes to
					// onError, so it shows the same dialog as a playback error.
					mediaPlayer.setDataSource(mediaUrl);
					mediaPlayer.prepareAsync();

				} catch (IOException e) {
					// show an error dialog
					onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);

				}
			}

			public void surfaceDestroyed(SurfaceHolder holder) {
			}

			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {
			}

		});
	}

	private void setupAspectRatio(View vv) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		float displayWidth = getResources().getInteger(
				R.integer.media_player_width);
		float displayHeight = getResources().getInteger(
				R.integer.media_player_height);

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) vv
				.getLayoutParams();
		lp.width = dm.widthPixels;
		// The resource values are read as floats so the ratio is not truncated by integer
		// division; e.g. width 16, height 9 on a 1080 px screen gives 9/16*1080 = 607 px tall.
		lp.height = (int) ((displayHeight / displayWidth) * dm.widthPixels);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
		vv.setLayoutParams(lp);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setSpinnerState(false);

	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		AlertDialogFragment.newInstance("DEVICE_NOT_SUPPORTED_DIALOG", R.string.error,
				getString(R.string.media_player_playback_error), R.string.ok)
				.show(getSupportFragmentManager(), "DEVICE_NOT_SUPPORTED_DIALOG");
		// Returning true marks the error as handled, so MediaPlayer does not go on to report
		// completion.
		return true;
	}

	/**
	 * Both buttons on either dialog close the activity.
	 */
	public void doPositiveClick(String string) {
		finish();
	}

	public void doNegativeClick(String string) {
		finish();

	}

	public static void start(Activity fromActivity) {
		Intent intent = new Intent(fromActivity, MediaPlayerActivity.class);
		fromActivity.startActivity(intent);
	}

	@Override
	public void toggleInterfaceEnabled(boolean enabled) {
		
	}

	@Override
	public void toggleResult(boolean pLimitedScreen) {
		
		// A false result leaves no video started.
		if (pLimitedScreen) {
			//we got access to limited screen
			startVideo();
		} else {
			AlertDialogFragment alertDialogFragment = AlertDialogFragment
					.newInstance("ERROR_LOGIN_DIALOG",
							R.string.error, R.string.limited_rss_content,
							R.string.ok);
			alertDialogFragment.show(getSupportFragmentManager(),
					"ERROR_LOGIN_DIALOG");

		}
	}

}
