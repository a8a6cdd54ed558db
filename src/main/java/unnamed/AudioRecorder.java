/*
 * Opens the microphone as mono PCM at the given sample rate and creates the SignalDecoder that
 * will read its samples. The decoder gets the handler, the level threshold and the expected
 * checksum, with a confirm count of 6. A 16-bit recorder is tried first and is replaced by an
 * 8-bit one if it does not initialize.
 */
package unnamed;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.imagpay.SwipeHandler;

public final class AudioRecorder {
	public AudioRecord recorder;
	public boolean recording = false;
	public boolean stopped = false;
	public boolean ready = false;
	private int sampleRate = 0;
	public SignalDecoder decoder;
	int bufferSize = 0;
	
	public AudioRecorder(SwipeHandler handler, int samplerate, short lowLevel, String expect, int skipHeaderS) {
		this.sampleRate = samplerate;
		this.decoder = new SignalDecoder(handler, this.sampleRate, lowLevel, expect, 6);
		
		this.bufferSize = 4096;// Buffer size
		try {
			int minBufferSize = AudioRecord.getMinBufferSize(this.sampleRate,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			// Doubles from 4096 until the size reaches at least the platform minimum; for example,
			// a minimum of 6000 gives 8192.
			while (this.bufferSize < minBufferSize) {
				this.bufferSize *= 2;
			}
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, this.sampleRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
					this.bufferSize);

			if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
				recorder.release();// Free resource
				recorder = new AudioRecord(
						MediaRecorder.AudioSource.MIC,
						this.sampleRate,
						AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_8BIT, this.bufferSize);
				recorder.getState();
			}
		} catch (Exception e) {

		}
	}
	
}
