/*
 * Builds a static stereo 16-bit AudioTrack at 44100 Hz, fills it once with a tone from
 * AudioUtils.generateTone and sets it to loop; playback is not started here.
 */
package unnamed;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public final class ToneLooper {
	public AudioTrack track;
	public boolean started = false;
	public boolean stopped = false;
	private int toneType = 0;
	private int sampleRate = 0;
	private int volume = AudioUtils.CHANNEL_LEFT;
	
	public ToneLooper(int tone, int samplerate, int volume){
		this.toneType = tone;
		this.sampleRate = 44100;
		this.volume = volume;
		this.track = new AudioTrack(AudioManager.STREAM_MUSIC, this.sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, 44100, AudioTrack.MODE_STATIC );
		short[] tones = AudioUtils.generateTone(this.toneType, this.sampleRate, true);
		// A loop count of -1 repeats the loop span indefinitely.
		this.track.setLoopPoints(0, tones.length/4, -1);
		/**
		 * Each point contains 2 * bytes * channel, stereo = 4 bytes
		 */
		this.track.write(tones, 0, tones.length);
		AudioUtils.setChannel(this.track, this.volume);
	}
}
