/*
 * Turns space-separated hex bytes into a waveform and queues it for PlaybackRunnable to play.
 * sendHex appends a checksum byte, and encodeByte maps each byte to twelve levels. modulate
 * stretches each level into a symbol of pilotLength+1 samples, with ramps at level changes, inside
 * a low-level preamble and with gaps between bytes. queue, silence, sampleRate, running and
 * finished are shared with PlaybackRunnable.
 */
package unnamed;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Environment;

import com.imagpay.utils.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class SignalPlayer {
	public boolean running = false;
	public boolean finished = false;
	public AudioTrack track;
	/**
	 * Finished waveforms waiting to be played; sendHex adds to the queue and PlaybackRunnable
	 * takes from the front, both under the queue's lock.
	 */
	public List queue = Collections.synchronizedList(new LinkedList());
	
	private BufferedWriter logWriter;
	private boolean logEnabled = true;
	private int leadMs = 0;
	int sampleRate = 0; 
	private int volume = 0;
	/**
	 * sampleRate samples of lowLevel, played when the queue is empty.
	 */
	short[] silence = null;
	private int pilotLength = 0;
	private int preambleLength = 0;
	private short lowLevel = 0;
	private short highLevel = 0;
	
	public SignalPlayer(int mode, int phase, int volume, short zero, short one) {
		this.leadMs = 1320;
		sampleRate = 44100;
		this.volume = volume;
		this.lowLevel = zero;
		this.highLevel = one;
		this.preambleLength = 4410;
		this.silence = new short[sampleRate];
		Arrays.fill(this.silence, this.lowLevel);
		// Samples per level: (1320*2/1000)/(1000/44100) = 116.4, truncated to 116.
		this.pilotLength = (int)((this.leadMs * 2/1000.0)/(1000.0/this.sampleRate));
		
		// A stereo 16-bit streaming track with a buffer of sampleRate bytes.
		this.track = new AudioTrack(AudioManager.STREAM_MUSIC, this.sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, this.sampleRate, AudioTrack.MODE_STREAM );
		AudioUtils.setChannel(this.track, this.volume);
		
		logEnabled = false;
		if (logEnabled)
			openLog();
		else
			closeLog();
	}
	
	/**
	 * 
	 * BEGIN --- Debug with log file --- BEGIN
	 * 
	 */
	private void openLog(){
		try {
			String dirPath = Environment.getExternalStorageDirectory().getPath() + File.separator + ".cardreader";
			File fileOut = new File(dirPath + File.separator + "cmd.log");
	        if(fileOut.exists() && fileOut.isFile()){
	            fileOut.delete();
	        }
			fileOut.createNewFile();
	        logWriter = new BufferedWriter(new FileWriter(fileOut)); // Overwrite
		}catch(Exception e){
			
		}
	}
	
	public void closeLog() {
		if (logWriter!=null) {
			try {
				logWriter.flush();
				logWriter.close();
			}catch(IOException e){
				
			}finally{
				logWriter = null;
			}
		}
	}
	/**
	 * 
	 * END --- Debug with log file --- END
	 * 
	 */
	
	/**
	 * Send command
	 * @param signals
	 */
	public final void sendHex(final String signals){
		String[] hex = signals.split(" ");
		int total = 0;
		/**
		 * Convert each hex byte to its bit string and encode it, prepare for play out
		 */
		short[] source = new short[(hex.length)*12 + 12];
		int cur = 0;
		for(int i = 0; i < hex.length; i++){
			//Calculate checksum on sending
			if (i!=0)
				total = total + Integer.parseInt(hex[i], 16);
			String binary = StringUtils.convertHexToBinary(hex[i]);
			short[] temp = encodeByte(binary);
			System.arraycopy(temp, 0, source, cur, 12);
			cur = cur + 12;
		}
		int checkcode = total % 256;
		String hexChecksum = Integer.toHexString(checkcode);
		// Pads a single digit, for example 5 to 05, so the checksum encodes like any other byte.
		if (hexChecksum.length()==1)
			hexChecksum = "0"+hexChecksum;
		String binary = StringUtils.convertHexToBinary(hexChecksum);
		short[] temp = encodeByte(binary);
		System.arraycopy(temp, 0, source, cur, 12);
		short[] outputCur = modulate(source); 
		synchronized (this.queue) {
			this.queue.add(outputCur);
			this.queue.notifyAll();
		}
	}
	
	/**
	 * Modulate byte, add parity and stop bit
	 * @param bits
	 * @return
	 */
	private short[] encodeByte(String bits){
		short[] result = new short[12];
		// Layout: two high start levels, then eight data bits taken from the last character of the
		// binary string backwards, then a parity level, then a low stop level.
		result[0] = this.highLevel;
		result[1] = this.highLevel;
		byte[] raw = bits.getBytes();
		int check = 0;
		int j = 2;
		for (int i = raw.length-1; i >= 0; --i) {
			if (raw[i]==48)
				raw[i]=0;
			else
				raw[i]=1;
			if (raw[i]==1)
				result[j++] = this.highLevel;
			else
				result[j++] = this.lowLevel;
			
			// Running parity of the bits
			if (i == raw.length-1) {
				check = raw[i];
			} else {
				check = (check ^ raw[i]);
			}
		}
		// Parity is high when the bits hold an odd number of ones.
		if (check==1)
			result[j++] = this.highLevel;
		else
			result[j++] = this.lowLevel;
		result[j] = this.lowLevel;
		return result;
	}
	
	/**
	 * Modulate packet
	 * @param source
	 * @return
	 */
	private short[] modulate(short[] source){
		short[] temp = null;
		short[] data = source;
		int realSize = data.length;

		int spaceLength = 2646;
		int size = 0;
		// The size estimate covers both preamble lengths, pilotLength per level and one gap
		// between bytes; for example, 36 levels give 8820 + 4176 + 2*2646 = 18288.
		if (realSize%12==0)
			size = this.preambleLength*2 + this.pilotLength * realSize + (realSize/12-1) * spaceLength;
		else
			size = this.preambleLength*2 + this.pilotLength * realSize + (realSize/12) * spaceLength;
		// The size is rounded up to a whole multiple of sampleRate, at least one; for example,
		// 50000 becomes 88200. Unused tail samples stay at lowLevel.
		if (size > this.sampleRate) {
			if (size % this.sampleRate == 0)
				temp = new short[(size/this.sampleRate)*this.sampleRate];
			else
				temp = new short[(size/this.sampleRate + 1)*this.sampleRate];
		}
		else
			temp = new short[this.sampleRate];
		Arrays.fill(temp, this.lowLevel);// Generate empty(has blank space) byte array

		/**
		 * Start to generate
		 */
		int offset = 0;
		// Puts high/3 and 2*high/3 at indices 4408 and 4409, so the first symbol at offset 4410 is
		// reached by a ramp.
		for(int j = 1; j < 3; j++){
			temp[this.preambleLength - 2 + j - 1] = (short)(this.highLevel*j/3);
		}
		offset = this.preambleLength - 2 + 2;
		int numsPerByte = 12;//start bits + data bits + parity bit + stop bit
		for(int i = 0; i < realSize; i++){
			// Gap between bytes
			if (i>0&&i%numsPerByte==0){
				for(int j = 0; j < spaceLength; j++){
					temp[offset++] = this.lowLevel;
				}
			}
			/**
			 * Each symbol takes this.pilotLength + 1 samples
			 */
			for(int u = 0; u <= this.pilotLength; u++){
				/**
				 * Ramp the level at the edges of a symbol
				 */
				if (i>0 && u<3){
					// The first three samples of a symbol ramp up by 1/3, 2/3 and 3/3 when the
					// symbol opens a byte at a non-low level or differs from the previous level;
					// symbol 0 is left to the preamble ramp.
					if ((i%numsPerByte==0) && data[i]!=this.lowLevel) {
						temp[offset++] = (short)(data[i] * (u+1)/3);
					} else {
						if (i%numsPerByte!=0 && data[i] != data[i-1]) {
							temp[offset++] = (short)(data[i] * (u+1)/3);
						} else 
							temp[offset++] = data[i];
					}
				} else if (i>0 && i<data.length-1 && u>this.pilotLength-3){
					// The last three samples ramp down by 3/3, 2/3 and 1/3 when the symbol ends a
					// byte at a non-low level or the next level differs; the final symbol is never
					// ramped down.
					if (((i+1)%numsPerByte==0) && data[i]!=this.lowLevel) {
						temp[offset++] = (short)(data[i] * (this.pilotLength-u+1)/3);
					} else {
						if ((i+1)%numsPerByte!=0 && data[i] != data[i+1]) {
							temp[offset++] = (short)(data[i] * (this.pilotLength-u+1)/3);
						} else 
							temp[offset++] = data[i];
					}
				} else
					temp[offset++] = data[i];
				/**
				 * End
				 */
				try {
					if (this.logWriter!=null)
						this.logWriter.write(data[i] + "" + " ");
				}catch(IOException e){
					
				}
			}
		}
		return temp;
	}
	
}
