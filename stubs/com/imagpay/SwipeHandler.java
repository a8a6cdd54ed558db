// Stand-in for the imagpay card-reader SDK's SwipeHandler (the SDK is not to be had), written from its
// callers (CardReaderService, unnamed.AudioRecorder/SignalDecoder). The reader sits in the audio jack: it is
// seen through the sticky ACTION_HEADSET_PLUG broadcast, powered by the project's ToneLooper, sent commands
// by SignalPlayer, and heard through AudioRecorder's AudioRecord; this class owns the read loop that hands
// the recorded blocks to SignalDecoder, which calls back onReadData/onParseData and the flags. Created, it
// starts the SDK's update check (VersionCheckThread) under the SDK's own name and version.
package com.imagpay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.AudioRecorder;
import unnamed.AudioUtils;
import unnamed.CommandCodes;
import unnamed.DeviceConfig;
import unnamed.PlaybackRunnable;
import unnamed.SignalPlayer;
import unnamed.ToneLooper;
import unnamed.VersionCheckThread;

public class SwipeHandler {
	/** Six decoded bytes of 00 in a row end a frame. */
	private static final String FRAME_END = "0";
	private static final long TEST_TIMEOUT = 3000;
	/** The SDK's name and version, as its update check asks for them. */
	private static final String SDK_NAME = "imagpay", SDK_VERSION = "1";

	private final Context context;
	private final DeviceConfig config;
	private final List<SwipeListener> listeners = new CopyOnWriteArrayList<SwipeListener>();
	private volatile boolean connected = false;
	private volatile boolean powerOn = false;
	private boolean volumesSaved = false;
	private String readerVersion = null;
	private ToneLooper tone;
	private AudioRecorder recorder;
	private Thread readThread;

	private final BroadcastReceiver jackReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean plugged = intent.getIntExtra("state", 0) == 1;
			if (plugged == connected)
				return;
			connected = plugged;
			if (plugged) {
				for (SwipeListener l : listeners)
					l.onConnected(new SwipeEvent(SwipeHandler.this, ""));
			} else {
				powerOff();
				for (SwipeListener l : listeners)
					l.onDisconnected(new SwipeEvent(SwipeHandler.this, ""));
			}
		}
	};

	public SwipeHandler(Context context) {
		this.context = context;
		config = new DeviceConfig(context);
		Intent sticky = context.registerReceiver(jackReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		connected = sticky != null && sticky.getIntExtra("state", 0) == 1;
		new VersionCheckThread(context, SDK_NAME, SDK_VERSION, new Handler(Looper.getMainLooper())).start();
	}

	/** A listener added while the reader is plugged in hears onConnected at once. */
	public void addSwipeListener(SwipeListener listener) {
		listeners.add(listener);
		if (connected)
			listener.onConnected(new SwipeEvent(this, ""));
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isPowerOn() {
		return powerOn;
	}

	public boolean isReadable() {
		return config.readable;
	}

	public void setReadable(boolean readable) {
		config.readable = readable;
		config.prefs.edit().putBoolean("readable", readable).commit();
	}

	public boolean isWritable() {
		return config.writable;
	}

	public void setWritable(boolean writable) {
		config.writable = writable;
		config.prefs.edit().putBoolean("writable", writable).commit();
	}

	public void setReaderVersion(String version) {
		readerVersion = version;
	}

	/** Powers the reader and listens to it. */
	public synchronized boolean powerOn() {
		if (!connected)
			return false;
		if (!powerOn) {
			startAudio();
			powerOn = true;
			for (SwipeListener l : listeners)
				l.onStarted(new SwipeEvent(this, ""));
		}
		return true;
	}

	public synchronized boolean powerOff() {
		if (powerOn) {
			stopAudio();
			powerOn = false;
			for (SwipeListener l : listeners)
				l.onStopped(new SwipeEvent(this, ""));
		}
		return true;
	}

	/** Powers the reader for a moment and pings it; true when it answered with a valid frame. */
	public boolean test() {
		if (!connected)
			return false;
		boolean wasOn;
		synchronized (this) {
			wasOn = powerOn;
			if (!wasOn)
				startAudio();
		}
		SignalPlayer player = new SignalPlayer(0, 0, config.powerChannel == AudioUtils.CHANNEL_LEFT
				? AudioUtils.CHANNEL_RIGHT : AudioUtils.CHANNEL_LEFT, config.defaultCommandSignal, config.otherCommandSignal);
		player.running = true;
		new Thread(new PlaybackRunnable(player)).start();
		player.sendHex(CommandCodes.COMMAND_PING);
		long end = System.currentTimeMillis() + TEST_TIMEOUT;
		while (!config.readable && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		player.running = false;
		synchronized (this) {
			if (!wasOn && !powerOn)
				stopAudio();
		}
		return config.readable;
	}

	/** Gives back the volumes changed for the reader. */
	public synchronized void clearEnvironment() {
		if (volumesSaved) {
			AudioUtils.restoreVolumes(context);
			volumesSaved = false;
		}
	}

	public void onDestroy() {
		powerOff();
		stopAudio();
		listeners.clear();
		try {
			context.unregisterReceiver(jackReceiver);
		} catch (IllegalArgumentException e) {
		}
	}

	/** Called by SignalDecoder with each byte read, as 8 bits. */
	public void onReadData(String bits) {
		for (SwipeListener l : listeners)
			l.onReadData(new SwipeEvent(this, bits));
	}

	/** Called by SignalDecoder with each whole frame, as "xx xx ..." hex. */
	public void onParseData(String hex) {
		for (SwipeListener l : listeners)
			l.onParseData(new SwipeEvent(this, hex));
	}

	private void startAudio() {
		if (recorder != null)
			return;
		if (!volumesSaved) {
			AudioUtils.saveVolumes(context);
			volumesSaved = true;
		}
		AudioUtils.raiseMusicVolume(context, 100);
		tone = new ToneLooper(config.powerFrequency, config.sampleRate, config.powerChannel);
		// a static track that could not be loaded stays uninitialized and cannot play
		if (tone.track.getState() == AudioTrack.STATE_INITIALIZED) {
			tone.track.play();
			tone.started = true;
		}
		final AudioRecorder rec = new AudioRecorder(this, config.sampleRate, config.filterSignal, FRAME_END, 0);
		recorder = rec;
		rec.recorder.startRecording();
		rec.recording = true;
		rec.ready = true;
		rec.decoder.start();
		readThread = new Thread(new Runnable() {
			public void run() {
				short[] buf = new short[4096];
				while (rec.recording) {
					int n = rec.recorder.read(buf, 0, buf.length);
					if (n > 0)
						rec.decoder.onSamples(Arrays.copyOf(buf, n));
					else
						try {
							Thread.sleep(20);
						} catch (InterruptedException e) {
							break;
						}
				}
				rec.stopped = true;
			}
		}, "SwipeHandler-read");
		readThread.start();
	}

	private void stopAudio() {
		if (recorder == null)
			return;
		recorder.recording = false;
		try {
			readThread.join(1000);
		} catch (InterruptedException e) {
		}
		recorder.decoder.shutdown();
		recorder.recorder.stop();
		recorder.recorder.release();
		recorder = null;
		if (tone.started)
			tone.track.stop();
		tone.track.release();
		tone.stopped = true;
		tone = null;
	}
}
