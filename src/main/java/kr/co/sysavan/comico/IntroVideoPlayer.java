/*
 * Plays a video on a SurfaceView through a MediaPlayer that is rebuilt for each prepare call. The
 * SurfaceHolder callbacks keep surfaceReady current, and both prepare methods refuse with false
 * until the surface exists. setupPlayer releases any old player and wires internal listeners that
 * forward to whatever listeners the caller has set at event time, so setters work before or after
 * preparing. Preparation is synchronous, and playback starts by itself once the player reports the
 * video size; pause, play and release then act on the current player.
 */
package kr.co.sysavan.comico;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;

import java.io.FileNotFoundException;
import java.io.IOException;

public class IntroVideoPlayer implements Callback {
	private Application application = null;
	private SurfaceView surfaceView = null;
	private SurfaceHolder surfaceHolder = null;
	private MediaPlayer player = null;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; the prepare methods check it before
	 * building a player.
	 */
	private Boolean surfaceReady = false;
	private OnCompletionListener completionListener = null;
	private OnPreparedListener preparedListener = null;
	private OnBufferingUpdateListener bufferingListener = null;
	private OnErrorListener errorListener = null;

	public IntroVideoPlayer(Application app, SurfaceView aSurfaceView) {
		application = app;
		surfaceView = aSurfaceView;
		surfaceHolder = surfaceView.getHolder();
		// Registering this object is what makes surfaceCreated and surfaceDestroyed update
		// surfaceReady.
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
	}

	private void setupPlayer() {
		if (player != null) {
			// The old player is stopped and released before a new one replaces it, so only one
			// MediaPlayer is held at a time.
			release();
		}
		player = new MediaPlayer();
		player.setDisplay(surfaceHolder);
		player.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (preparedListener != null) {
					preparedListener.onPrepared(mp);
				}
			}
		});
		player.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				if (bufferingListener != null) {
					bufferingListener.onBufferingUpdate(mp, percent);
				}
			}
		});

		player.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (completionListener != null) {
					completionListener.onCompletion(mp);
				}
			}
		});

		player.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				// This listener is what starts playback after prepare, so callers need not call
				// play; a later size report while playing starts nothing new.
				player.start();
			}
		});

		player.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if( errorListener != null ) {
					errorListener.onError(mp, what, extra);
				}
				// Returning false marks the error as unhandled, so MediaPlayer then calls the
				// completion listener too.
				return false;
			}
		});
	}

	public MediaPlayer getPlayer() {
		return player;
	}

	/**
	 * Returns false without touching any player when the surface is not ready, and false on an
	 * IOException during setup or prepare.
	 */
	public Boolean prepareFromResource(int resid) {
		if (surfaceReady) {
			setupPlayer();
			try {				
				// raw 폴더의 파일 접근하는 법
				AssetFileDescriptor afd = application.getResources().
					openRawResourceFd(resid);
				player.setDataSource(afd.getFileDescriptor(), 
						afd.getStartOffset(), 
						afd.getLength());
				player.prepare();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same flow as prepareFromResource, reading from a file path; returns false if the surface is
	 * not ready or on any IOException.
	 */
	public Boolean prepareFromPath(String fileName) {
		if (surfaceReady) {
			setupPlayer();
			try {
				player.setDataSource(fileName);
				player.prepare();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	public void setBufferingListener(OnBufferingUpdateListener aListener) {
		bufferingListener = aListener;
	}

	public void setCompletionListener(OnCompletionListener aListener) {
		completionListener = aListener;
	}

	public void setErrorListener(OnErrorListener aListener) {
		errorListener = aListener;
	}

	public void setPreparedListener(OnPreparedListener aListener) {
		preparedListener = aListener;
	}

	/**
	 * Returns true only when playback was running and has been paused; play likewise returns true
	 * only when it started a stopped player.
	 */
	public Boolean pause() {
		if (player != null && player.isPlaying()) {
			player.pause();
			return true;
		}
		return false;
	}

	public Boolean play() {
		if (player != null && !player.isPlaying()) {
			player.start();
			return true;
		}
		return false;
	}

	/**
	 * Mutes, stops and releases the player, then clears the reference so a second call does
	 * nothing and getPlayer returns null.
	 */
	public void release() {
		if (player != null) {
			player.setVolume(0f, 0f);
			player.stop();
			player.release();
			player = null;
		}
	}
}
