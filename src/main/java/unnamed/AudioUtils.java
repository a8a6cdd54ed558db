/*
 * Static helpers around AudioManager and AudioTrack: they save and restore per-stream volumes
 * through a shared map, force the music stream to maximum or zero, route an AudioTrack to one
 * stereo side and build a clipped tone buffer. saveVolumes fills the map that restoreVolumes
 * reads, so it has to run first.
 */
package unnamed;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.HashMap;
import java.util.Map;

public final class AudioUtils {
    /**
     * Compared by value in setChannel, where 0 means both sides; these fields are not final, so
     * reassigning them changes what setChannel matches.
     */
    public static int CHANNEL_LEFT = 1;
    public static int CHANNEL_RIGHT = 2;
    private static int counter = 0;
    /**
     * Keyed by stream type, holding the volumes read by the last saveVolumes call; being static,
     * it is shared by all callers.
     */
    private static Map savedVolumes;
    private static int[] streamTypes;

    static {
        streamTypes = new int[] {
            AudioManager.STREAM_ALARM, AudioManager.STREAM_DTMF, AudioManager.STREAM_MUSIC, AudioManager.STREAM_NOTIFICATION,
            AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_RING, AudioManager.STREAM_SYSTEM, AudioManager.STREAM_VOICE_CALL
        };
        savedVolumes = new HashMap();
    }

    public static void saveVolumes(Context context) {
        AudioManager audiomanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int i = streamTypes.length;
        for (int j = 0; j < i; j++) {
            int streamType = streamTypes[j];
            savedVolumes.put(Integer.valueOf(streamType), Integer.valueOf(audiomanager.getStreamVolume(streamType)));
        }
    }

    public static void restoreVolumes(Context context) {
        AudioManager audiomanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int i = streamTypes.length;
        for (int j = 0; j < i; j++) {
            int streamType = streamTypes[j];
            // Unboxing a missing entry throws NullPointerException, which is what happens if
            // saveVolumes has not run.
            int volume = ((Integer) savedVolumes.get(Integer.valueOf(streamType))).intValue();
            // Streams whose saved volume is negative or already equal to the current one are left
            // alone, so only changed streams are set.
            if (volume < 0 || volume == audiomanager.getStreamVolume(streamType)) {
                continue;
            }
            // Flags 0 changes the volume without showing volume UI or playing a sound.
            audiomanager.setStreamVolume(streamType, volume, 0);
        }
    }

    public static void raiseMusicVolume(Context context, int pct) {
        AudioManager audiomanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audiomanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Only raises: the stream goes straight to its maximum in one call when it is below it.
        if (audiomanager.getStreamVolume(AudioManager.STREAM_MUSIC) < maxVolume) {
            audiomanager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
        }
    }

    public static void muteMusic(Context context, int pct) {
        AudioManager audiomanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Sets the music stream to 0 only when it is above 0.
        if (audiomanager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
            audiomanager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
    }

    public static int setChannel(AudioTrack audiotrack, int channel) {
        float right;
        float left;
        // Mapping: 0 plays on both sides, CHANNEL_LEFT on the left only, CHANNEL_RIGHT on the
        // right only, and any other value, e.g. 5, sets both gains to 0.
        if (channel == 0) {
            right = 1.0F;
            left = 1.0F;
        } else
        if (channel == CHANNEL_LEFT) {
            right = 0.0F;
            left = 1.0F;
        } else
        {
            right = (channel != CHANNEL_RIGHT) ? 0.0F : 1.0F;
            left = 0.0F;
        }
        // Returns the status code from AudioTrack.setStereoVolume.
        return audiotrack.setStereoVolume(left, right);
    }

    /**
     * Samples one sine period (until the sign has changed twice), clips it at +/-0.3
     * to full scale and repeats it 1000 times.
     */
    public static short[] generateTone(int frequency, int sampleRate, boolean flag) {
        // The phase grows by π·frequency/sampleRate per sample, so the sign flips about every
        // sampleRate/frequency samples, e.g. every 8 samples for 1000 and 8000.
        double phaseStep = (Math.PI * frequency) / sampleRate;
        // Room for three sign stretches, one more than the loop waits for; if frequency exceeds
        // sampleRate the length is 0 and an empty array is returned, and frequency 0 throws
        // ArithmeticException.
        double wave[] = new double[3 * (sampleRate / frequency)];
        double phase = 0.0D;
        int sign = 0;
        int signChanges = 0;
        int periodLength = 0;
        int positiveCount = 0;
        int negativeCount = 0;
        for (int index = 0; index < wave.length; index++) {
            wave[index] = Math.sin(phase);
            phase += phaseStep;
            if (wave[index] > 0.0D) {
                // sign records the last nonzero side (0 positive, 1 negative); a change is counted
                // only once the other side has had samples, and exact zeros count for neither
                // side.
                if (sign == 1 && negativeCount > 0) {
                    signChanges++;
                    negativeCount = 0;
                }
                sign = 0;
                positiveCount++;
            } else
            if (wave[index] < 0.0D) {
                if (sign == 0 && positiveCount > 0) {
                    signChanges++;
                    positiveCount = 0;
                }
                sign = 1;
                negativeCount++;
            }
            // Stops at the first sample after the second change, so periodLength covers one
            // positive and one negative stretch, about 16 samples for 1000 and 8000.
            if (2 == signChanges)
                break;
            periodLength++;
        }
        // The period is repeated 1000 times, e.g. about 16000 shorts for 1000 and 8000.
        short samples[] = new short[periodLength * 1000];
        for (int i = 0; i < samples.length; i++) {
            double value = wave[i % periodLength];
            // Values under 0.3 in magnitude scale linearly, e.g. 0.2 gives 6553, while larger ones
            // clip to Short.MAX_VALUE or Short.MIN_VALUE.
            short sample = (short) (32767D * value);
            if (value >= 0.3D)
                sample = Short.MAX_VALUE;
            else
            if (value <= -0.3D)
                sample = Short.MIN_VALUE;
            samples[i] = sample;
        }
        return samples;
    }
}
