/*
 * Builds the reader's audio as a queue of samples: frame() appends to it and readInShortArray
 * drains it. Each recorder read takes the next samples in order and returns fewer, down to 0, once
 * the queue runs dry. Both methods are synchronized, so appending and draining can happen on
 * different threads.
 */
package ru.zenrenix.taxi064.reader;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Test microphone: what the audio-jack reader sends back, as 8 kHz samples. A bit spans 16
 * samples: 0 = four sign runs of 4 samples, 1 = eight runs of 2; bytes go least significant
 * bit first. A frame is some silence, some 0 bits to sync, start byte 0x25, key bytes 01 and 00
 * (xor key 0) around the first data byte, the data, and six 00 bytes that end it.
 */
public class ReaderSignal implements ShadowAudioRecord.AudioRecordSource {
    private final List<Short> samples = new ArrayList<Short>();
    /**
     * The current polarity; bit() flips it before every run, so the polarity carries on across
     * bits and frames and each run starts with a sign change.
     */
    private short level = 20000;

    public void frame(String hex) {
        // By default a frame is preceded by 100 silent samples.
        frame(hex, 100);
    }

    /** A frame after the given number of silent samples, heard all at once. */
    public synchronized void frame(String hex, int silence) {
        for (int i = 0; i < silence; i++) samples.add((short) 0);
        for (int i = 0; i < 8; i++) bit(0);
        String[] data = hex.split(" ");
        // The first data byte is wrapped by key bytes 01 and 00: "3b 34" becomes "25 01 3b 00 34".
        StringBuilder all = new StringBuilder("25 01 " + data[0] + " 00");
        for (int i = 1; i < data.length; i++) all.append(' ').append(data[i]);
        all.append(" 00 00 00 00 00 00");
        for (String b : all.toString().split(" ")) {
            int v = Integer.parseInt(b, 16);
            // Bits are shifted out from bit 0 upward, which gives the least-significant-first
            // order.
            for (int i = 0; i < 8; i++) bit((v >> i) & 1);
        }
        // 400 trailing zero samples keep this frame apart from the next one.
        for (int i = 0; i < 400; i++) samples.add((short) 0);
    }

    private void bit(int one) {
        // A 1 gives 8 runs of 2 samples and a 0 gives 4 runs of 4; both make 16 samples.
        int run = one == 1 ? 2 : 4;
        for (int r = 0; r < 16 / run; r++) {
            level = (short) -level;
            for (int i = 0; i < run; i++) samples.add(level);
        }
    }

    @Override
    public synchronized int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        // n is 0 when no frame is queued, so reads never block.
        int n = Math.min(sizeInShorts, samples.size());
        // Samples are taken from the front, so frames are heard in the order they were added.
        for (int i = 0; i < n; i++) audioData[offsetInShorts + i] = samples.remove(0);
        return n;
    }
}
