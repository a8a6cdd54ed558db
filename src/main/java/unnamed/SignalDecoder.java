/*
 * Decodes data from audio samples. onSamples queues sample blocks, and a thread begun by start
 * takes each block in run, turns it into the lengths of consecutive negative and positive sample
 * runs, and hands those lengths to decodeRuns. decodeRuns measures runs in units of
 * sampleRate/1000 samples, syncs on runs of about half that, finds a start pattern and a preamble,
 * and reads eight-bit frames. processFrame collects the frames, checks them against the expected
 * checksum and, once confirmed, passes them to the handler as hex. runLengths, pendingCount, the
 * last two samples and synced carry state from one block to the next, so a run or frame cut by a
 * block edge is joined.
 */
package unnamed;

import android.os.Environment;

import com.imagpay.SwipeHandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class SignalDecoder implements Runnable  {

	/**
	 * Eight values, chosen by byte position modulo 8, that processFrame adds to the checksum
	 * before each XOR.
	 */
	private static final int[] checksumKey = new int[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	/**
	 * False while run is looping and set true when it exits; stop spins on it.
	 */
	private volatile boolean idle;
	/**
	 * Gates onSamples and keeps the run loop alive; start sets it and stop clears it.
	 */
	private volatile boolean capturing = false;
	private SwipeHandler handler = null;
	private int sampleRate = 0;
	private boolean logEnabled = true;
	private BufferedWriter srcLog;
	private BufferedWriter dstLog;
	private BufferedWriter mainLog;
	private String expectedChecksum = null; // Verify expected datagram
	/**
	 * Number of consecutive verified frames that processFrame needs before it emits a record.
	 */
	private int confirmCount = 0;
	/**
	 * Both thresholds are replaced in the constructor by the given level and its negation.
	 */
	private short highThreshold = 2000;
	private short lowThreshold = -2000;
	private List sampleQueue = Collections.synchronizedList( new LinkedList() );
	/**
	 * Set by decodeRuns after four half-length runs and cleared by resetState. run reads it at the
	 * start of each block, so when a block ends with a saved start point, the next block records
	 * runs from its first sample.
	 */
	private boolean synced = false;
	/**
	 * The last two samples of the previous block, read to tell the sign of the run carried over.
	 */
	private short prevSample = 0;
	private short prevPrevSample = 0;
	/**
	 * Count of run lengths saved at the front of runLengths for the next block; zero means nothing
	 * carries over.
	 */
	private int pendingCount = 0;
	private int matchCount = 0;
	/**
	 * Lengths of alternating negative and positive runs, in sample order.
	 */
	private int[] runLengths = new int[256000];
	/**
	 * Binary strings of the current record's frames; entry 0 is the start frame.
	 */
	private List bits = Collections.synchronizedList( new LinkedList() );
	
	public SignalDecoder(SwipeHandler handler, int samplerate, short lowLevel, String expected, int confirmCount){
		this.handler = handler;
		this.sampleRate = samplerate;
		this.highThreshold = lowLevel;
		// For example, a level of 1500 gives -1500, so a sample counts as beyond the threshold at
		// either sign.
		this.lowThreshold = (short) (-this.highThreshold);
		this.expectedChecksum = expected;
		this.confirmCount = confirmCount;
		
		// Logging is forced off here, so closeLogs leaves all three writers null and the log
		// helpers write nothing.
		logEnabled = false;
		if (logEnabled){
			openLogs();
		} else {
			closeLogs();
		}
	}
	
	/**
	 * 
	 * BEGIN --- Debug with log file --- BEGIN
	 * 
	 */
	private void openLogs(){
		try {
			String dirPath = Environment.getExternalStorageDirectory().getPath() + File.separator + ".cardreader";
			File fileOut = new File(dirPath + File.separator + "data.log");
	        // The directory is created only when data.log is absent; the other two files rely on
	        // it existing by then.
	        if(fileOut.exists() && fileOut.isFile()){
	            fileOut.delete();
	        } else {
	        	File dir = new File(dirPath);
	        	if (!dir.exists() || !dir.isDirectory()) {
	        		dir.mkdirs();
	        	}
	        }
			fileOut.createNewFile();
	        mainLog = new BufferedWriter(new FileWriter(fileOut)); // Overwrite
	        
			fileOut = new File(dirPath + File.separator + "src.log");
	        if(fileOut.exists() && fileOut.isFile()){
	            fileOut.delete();
	        }
			fileOut.createNewFile();
	        srcLog = new BufferedWriter(new FileWriter(fileOut)); // Overwrite
	        
	        fileOut = new File(dirPath + File.separator + "dst.log");
	        if(fileOut.exists() && fileOut.isFile()){
	            fileOut.delete();
	        }
			fileOut.createNewFile();
	        dstLog = new BufferedWriter(new FileWriter(fileOut)); // Overwrite
		}catch(Exception e){
			
		}
	}
	
	private void logLine(String log) {
		try {
			if (this.mainLog!=null){
				log = log + "\r\n";
				this.mainLog.write(log);
			}
		}catch(IOException e){
			
		}
	}
	
	private void logSample(short sint, String log) {
		try {
			if (this.srcLog!=null){
				if (log==null)
					log = "";
				this.srcLog.write(sint + log + " ");
			}
		}catch(IOException e){
			
		}
	}
	
	private void logRun(short sint, String log) {
		try {
			if (this.dstLog!=null){
				if (log==null)
					log = "";
				this.dstLog.write(sint + log + " ");
			}
		}catch(IOException e){
			
		}
	}
	
	private void closeLogs () {
		if (this.mainLog!=null) {
			try {
				this.mainLog.flush();
				this.mainLog.close();
			}catch(IOException e){
				
			}finally{
				this.mainLog = null;
			}
		}
		if (this.srcLog!=null){
			try {
				this.srcLog.flush();
				this.srcLog.close();
			}catch(IOException e){
				
			}finally{
				this.srcLog = null;
			}
		}
		if (this.dstLog!=null) {
			try {
				this.dstLog.flush();
				this.dstLog.close();
			}catch(IOException e){
				
			}finally{
				this.dstLog = null;
			}
		}
	}
	/**
	 * 
	 * END --- Debug with log file --- END
	 * 
	 */
	
	private void resetState(){
		// runLengths, prevSample and prevPrevSample are left as they are; with pendingCount at
		// zero they are not read as carried state.
		this.synced = false;
		this.pendingCount = 0;
		this.matchCount = 0;
		this.bits.clear();
	}
	
	/**
	 * Add new audio data
	 * @param data
	 */
	public final void onSamples(short[] data) {
		// Blocks that arrive while not capturing are dropped; notifyAll wakes run if it is
		// waiting.
		if (this.capturing) {
			synchronized(this.sampleQueue) {
				this.sampleQueue.add(data);
				this.sampleQueue.notifyAll();
			}
		}
	}
	
	/**
	 * Start to parse
	 */
	public final void start() {
		// A second start while capturing does nothing. State and queue are cleared before the
		// thread starts, so the thread sees no leftover blocks.
		if (!this.capturing) {
			this.capturing = true;
			resetState();
			this.sampleQueue.clear();
			(new Thread(this)).start();
		}
	}
	
	public final void stop() {
		if (this.capturing) {
			this.capturing = false;
			// Waits for the run thread to leave its loop and set idle, so the reset below does not
			// overlap a block still being parsed.
			while(!this.idle){
			}
			resetState();
			this.sampleQueue.clear();
		}
	}
	
	/**
	 * Stops decoding first, then flushes and closes any open logs.
	 */
	public final synchronized void shutdown() {
		this.stop();
		this.closeLogs();
	}
	
	/**
	 * Parse, decode process
	 */
	@Override
	public final void run() {
		this.idle = false;
		while(this.capturing){
			short[] data = null;
			synchronized(this.sampleQueue) {
				while (this.capturing && this.sampleQueue.isEmpty()){
					try{
						// The timed wait rechecks capturing every 20 ms, so stop ends the loop
						// even when no block arrives.
						this.sampleQueue.wait(20);
					} catch (InterruptedException e) { }
				}
				if (!this.sampleQueue.isEmpty()) {
					data = (short[]) this.sampleQueue.remove(0);
				}
			}
			if (data == null) continue;
			try {
				/**
				 * Continue the run left over from the previous block
				 */
				int prePositiveNum = 0;
				int preNegativeNum = 0;
				int preLastNegative = 0;
				int preDataIndex = 0;
				if (this.pendingCount > 0) {
					// The last saved length is the run that was still open when the previous block
					// ended; it is continued rather than stored again.
					preDataIndex = this.pendingCount-1;
					// Uses the same sign rule as the loop below, applied to the previous block's
					// last samples: negative when below zero, or when zero after a non-negative
					// sample.
					if (this.prevSample <= 0 && (this.prevSample != 0 || this.prevPrevSample >= 0)) {
						//Record strips number from previous
						preNegativeNum = this.runLengths[preDataIndex];
						logRun((short)preNegativeNum, "(I:" + preDataIndex+ " nrm:" + this.prevSample+ "," + this.prevPrevSample+")");
						prePositiveNum = 0;
						preLastNegative = 1;
					} else{
						//Record strips number from previous
						prePositiveNum =  this.runLengths[preDataIndex];
						logRun((short)prePositiveNum, "(I:" + preDataIndex+ " prm:" + this.prevSample+ "," + this.prevPrevSample+")");
						preNegativeNum = 0;
						preLastNegative = 0;
					}
					//Save data from previous
					logSample(this.prevSample, "(i:"+ preDataIndex+ " rm:" + this.prevSample + "," + this.prevPrevSample + ")");
				}
				/**
				 * Start to process remaining data
				 */
				boolean synced = this.synced;
				int positiveNum = prePositiveNum;
				int negativeNum = preNegativeNum;
				int requestDataRema = 4;
				int requestDataRemaGood = 0;
				boolean lastNegative = preLastNegative == 0 ? false : true;
				// Starting at preDataIndex makes the continued run overwrite its partial length
				// when it closes.
				int dataIndex = preDataIndex;
				int length = data.length;
				logLine("Record data length: " + length + " Previous data index: " + preDataIndex + " Previous data: " + this.prevSample + " Positive num: " + positiveNum + " Negative num: " + negativeNum);
				// These are cleared once read. After the loop they hold this block's last two
				// samples, and pendingCount is set again only by decodeRuns.
				this.prevPrevSample = 0;
				this.prevSample = 0;
				this.pendingCount = 0;
				//Process
				for(int i = 0; i < length; i++) {
					short sint = data[i];
					logSample(sint, null);
					// Before sync, this counts consecutive samples at or beyond either threshold;
					// after sync the count stays zero.
					if (!synced &&(sint >= this.highThreshold || sint <= this.lowThreshold)){
						requestDataRemaGood ++;
					} else{
						requestDataRemaGood = 0;
					}
					// Four consecutive samples beyond the threshold start run tracking. i steps
					// back so the sample before the first of them is counted too, unless they
					// open the block.
					if (requestDataRemaGood == requestDataRema) {
						// Step back before the samples that crossed the threshold
						i = Math.max(i - requestDataRemaGood, 0);
						requestDataRemaGood = 0;
						synced = true;
						sint = data[i];
					}
					if (synced) {
						// A zero counts as negative after a non-negative sample and as positive
						// after a negative one; for example, in 300, 0 the zero is negative, and
						// in -300, 0 it is positive.
						if (sint < 0 || (sint == 0 && this.prevSample>=0)) {
							if (lastNegative == false) {
								if (positiveNum > 0) {
									logRun((short)positiveNum, null);
									this.runLengths[dataIndex] = positiveNum;
									dataIndex++;
									positiveNum = 0;
								}
							}
							negativeNum += 1;
							lastNegative = true;
						} else {
							if (lastNegative == true) {
								if (negativeNum > 0) {
									logRun((short)negativeNum, null);
									this.runLengths[dataIndex++] = negativeNum;
									negativeNum = 0;
								}
							}
							positiveNum += 1;
							lastNegative = false;
						}
					}
					this.prevPrevSample = this.prevSample;
					this.prevSample = sint;
				}
				// Stores the run still open at the block's end so the next block can extend it.
				if (synced) {
					if (lastNegative==false && positiveNum > 0) {
						logRun((short)positiveNum, null);
						this.runLengths[dataIndex++] = positiveNum;
					} else if (lastNegative==true && negativeNum > 0) {
						logRun((short)negativeNum, null);
						this.runLengths[dataIndex++] = negativeNum;
					}
				}
				// dataIndex is the number of stored run lengths.
				decodeRuns(dataIndex); //Start to parse
			}catch(Exception e){
				/**
				 * Fails, reset
				 */
				logLine("Parse fault!");
				// Any exception, such as an index past the end of runLengths, discards the block's
				// partial decoding state.
				resetState();
			}
		}
		this.idle = true;
	}
	
	/**
	 * Decode data strips
	 * @param length
	 */
	private void decodeRuns(int length) {
		int requestDataRema = 4;
		int requestDataRemaGood = 0;
		StringBuffer sb = new StringBuffer();
		StringBuffer ssb = new StringBuffer();
		// At 8000 Hz samples_TH is 8, so the half and quarter lengths are 4 and 2, and one bit
		// window totals samples_TH*2 = 16.
		int samples_TH = this.sampleRate / 1000;
		int samples_TH_HALF = samples_TH * 2 /4;//Half symbol
		int samples_TH_QUARTER = samples_TH * 2/8;//Quarter symbol
		
		// Tolerance per run: 1 sample at 8000 Hz, 2 at 11025 or 16000, 3 at 22050, and 5
		// otherwise.
		int errorRange = 5;// default
		if (this.sampleRate == 8000){
			errorRange = 1;
		} 
		else if (this.sampleRate == 11025){
			errorRange = 2;
		} 
		else if (this.sampleRate == 16000) {
			errorRange = 2;
		} 
		else if (this.sampleRate == 22050) {
			errorRange = 3;
		} 
		
		// Tolerance above samples_TH*2 for the summed runs of one bit: 2, 4, 4 and 5 for the same
		// rates, and 7 otherwise.
		int startPointErrorRange = 7;// default
		if (this.sampleRate == 8000){
			startPointErrorRange = 2;
		} 
		else if (this.sampleRate == 11025){
			startPointErrorRange = 4;
		} 
		else if (this.sampleRate == 16000) {
			startPointErrorRange = 4;
		} 
		else if (this.sampleRate == 22050) {
			startPointErrorRange = 5;
		} 
		
		for(int i = 0; i < length; i++) {
			// Sync after enough consecutive half-symbol strips
			if (!this.synced && this.runLengths[i] >= samples_TH_HALF - errorRange && this.runLengths[i] <= samples_TH_HALF + errorRange) {
				requestDataRemaGood++;
			} else {
				requestDataRemaGood = 0;
			}
			// synced stays set for the rest of this call and for later blocks until resetState.
			if (requestDataRemaGood == requestDataRema) {
				this.synced = true;
			}
			
			// Find start point
			if (this.synced && this.runLengths[i] < samples_TH_HALF) {
				// A start pattern running past the strips of this block is kept from i for the next
				// one, as a frame cut off mid-way is below.
				if (i + 8 + 36 > length) {
					// For example, length 50 and i 10 keep 40 runs, moved to indices 0..39.
					this.pendingCount = length - i;
					System.arraycopy(this.runLengths, i, this.runLengths, 0, this.pendingCount);
					return;
				}
				int dataProcessOfEachSymbolCount = 0;
				int blockCount = 0;
				sb.setLength(0);
				
				for(int j = i; j < i+8; j++) {// Find 8 quarter-symbol strips
					if (this.runLengths[j] >= samples_TH_QUARTER - errorRange && this.runLengths[j] <= samples_TH_QUARTER + errorRange) {
						blockCount++;
						dataProcessOfEachSymbolCount += this.runLengths[j];
						sb.append(this.runLengths[j]).append(" ");
					} else {
						blockCount = 0;
						dataProcessOfEachSymbolCount=0;
						break;
					}
				}
				
				// At 8000 Hz each of the eight runs must be 1..3 samples long, and their sum must
				// be 16..18.
				if (blockCount == 8 && (dataProcessOfEachSymbolCount >= samples_TH*2 && dataProcessOfEachSymbolCount <= samples_TH*2 + startPointErrorRange)) {
					logLine("Maybe start point(org): " + sb.toString() + " I" + i);
					// The run after them must be at least a quarter length plus the tolerance,
					// which is 3 at 8000 Hz.
					if (this.runLengths[i+8] >= samples_TH_QUARTER+errorRange) {
						boolean preambleOk = true;
						dataProcessOfEachSymbolCount = 0;
						blockCount = 0;
						sb.setLength(0);
						// The preamble starts with an implied 1 bit, and the next 36 runs must
						// give 0100100.
						sb.append("1");
						ssb.setLength(0);				
						for(int j = i+8; j < i+8+36; j++) {	
							dataProcessOfEachSymbolCount += this.runLengths[j];
							blockCount++;
							ssb.append(this.runLengths[j]).append(" ");
							// Every fourth run the sum is tested: if it fits one bit window, 4
							// runs give a 0 and 8 runs give a 1. The seven bits 0100100 take
							// 4+8+4+4+8+4+4 = 36 runs, exactly the span checked.
							if (blockCount%4 == 0) {
								if (dataProcessOfEachSymbolCount >= samples_TH*2 && dataProcessOfEachSymbolCount <= samples_TH*2 + startPointErrorRange) {
									if (blockCount == 4) {
										sb.append("0");
										logLine(ssb.toString());
										ssb.setLength(0);
									} else if (blockCount == 8) {
										sb.append("1");
										logLine(ssb.toString());
										ssb.setLength(0);
									}              
									blockCount = 0;
									dataProcessOfEachSymbolCount=0;
								}  
							}
							// Aborts when the sum overruns a bit window, when more than eight runs
							// gather without fitting, or when the bits stop being a prefix of the
							// preamble.
							if (dataProcessOfEachSymbolCount > samples_TH*2 + startPointErrorRange || blockCount > 8 || !("10100100".startsWith(sb.toString()))) {
								preambleOk = false;
								logLine(ssb.toString());
								ssb.setLength(0);
								break;
							}
						}
						logLine("Maybe start point: " + sb.toString() + " I" + i);
						if (preambleOk && "10100100".equals(sb.toString())) {
							// Reversed, the preamble reads 00100101, which processFrame takes as a
							// record's start frame.
							processFrame(sb.reverse().toString());
							sb.setLength(0);
							ssb.setLength(0);
							blockCount = 0;
							dataProcessOfEachSymbolCount=0;
							// Reads data bits from the end of the preamble by the same 4-or-8-run
							// rule, with no upper bound on j; each group of eight bits is reversed
							// into one frame.
							for(int j = i+8+36; ;) {
								ssb.append(this.runLengths[j]).append(" ");
								dataProcessOfEachSymbolCount += this.runLengths[j++];
								blockCount++;
								if (blockCount%4 == 0) {
									if (dataProcessOfEachSymbolCount >= samples_TH*2 && dataProcessOfEachSymbolCount <= samples_TH*2 + startPointErrorRange) {
										if (blockCount == 4) {
											sb.append("0");
											logLine(ssb.toString());
											ssb.setLength(0);
										} else if (blockCount == 8) {
											sb.append("1");
											logLine(ssb.toString());
											ssb.setLength(0);
										}
										blockCount = 0;
										dataProcessOfEachSymbolCount=0;
									}  
								}
								if (sb.length() == 8) {		
									processFrame(sb.reverse().toString());
									sb.setLength(0);
									logLine(ssb.toString());
									ssb.setLength(0);
									blockCount = 0;
									dataProcessOfEachSymbolCount=0;
								}
								
								// A timing fault ends the record, and frames already gathered are
								// flushed as interrupted through processFrame(null).
								if (dataProcessOfEachSymbolCount > samples_TH*2 + startPointErrorRange || blockCount > 8) {
									if (!this.bits.isEmpty())
										processFrame(null);
									resetState();
									break;
								}
								// bits is empty when processFrame has emitted a confirmed record
								// or when no record was started. Scanning then resumes past j,
								// with the loop's i++ adding one more.
								if (this.bits.isEmpty() || j >= length){
									if (j>=length && !this.bits.isEmpty()) {
										// Keep the strips from the start point for the next block
										logLine("Not enough data! I"+i+" L"+length);
										// A record cut off by the end of the block: its runs from
										// start point i move to the front of a new array of the
										// same size, and bits is cleared, so the next block parses
										// the record again from its start.
										int[] pendingRunLengths = this.runLengths;
										this.runLengths = new int[this.runLengths.length];
										this.pendingCount = length - i;
										System.arraycopy(pendingRunLengths, i, this.runLengths, 0, this.pendingCount);
										this.bits.clear();
										return;
									}
									resetState();
									i = j+64;//Jump to interesting point
									break;
								}
							}
						}
					}
				}
			}
		}
		// Reached when no start point was saved; this clears synced, so the next block must find
		// the sync runs again.
		resetState();
	}
	
	/**
	 * Process data
	 * @param frame
	 */
	private void processFrame(String frame) {
		long checksum = 0;
		// The start frame is taken only when no record is open; it resets matchCount and is
		// reported without verification.
		if (frame!=null && "00100101".equals(frame) && this.bits.isEmpty()) {// Frame start
			logLine("Signals: " + frame + "=>% ");
			this.matchCount = 0;
			this.bits.add(frame);
			this.handler.onReadData(frame);
			return;
		} else if (!this.bits.isEmpty() && frame !=null) {
			this.bits.add(frame);
			this.handler.onReadData(frame);
		}
		if (!this.bits.isEmpty())  {
			int len = this.bits.size();
			if (len >= 4) {
				// checksum is the product of frames 1 and 3 modulo 256; for example, 00000011 and
				// 00000101 give 15.
				checksum = (Long.parseLong((String) this.bits.get(1), 2)*Long.parseLong((String)this.bits.get(3), 2))%256;//checksum
				if (frame != null) {
					// Each new frame from the fourth on is treated as the verification byte.
					// matchCount counts consecutive frames whose decoded hex equals the expected
					// string, and toHexString gives that hex without a leading zero.
					long check = Long.parseLong((String) this.bits.get(len-1), 2);// Last byte is the verification byte
					String hexStr = Long.toHexString(check^(checksumKey[(len-3)%8]+checksum));
					if (this.expectedChecksum.equals(hexStr))
						this.matchCount++;
					else
						this.matchCount = 0;
				} else
					this.matchCount = 0;
			}
			// Emits when the record is interrupted or when confirmCount frames in a row have
			// matched.
			if (frame==null || this.matchCount >= this.confirmCount) {
				len = this.bits.size();
				int end = len;
				StringBuffer sb = new StringBuffer();
				// Frames 0, 1 and 3 are left out. Frame 2 uses key index 1, frames from 4 on use
				// index i-2, and each decoded byte is padded to two hex digits.
				for(int i = 2; i < end; i++) {
					long checksumParse = 0;
					if (i==2)
						checksumParse = checksum + checksumKey[(i-1)%8];
					else if (i==3)
						continue;
					else
						checksumParse = checksum + checksumKey[(i-2)%8];
					long check = Long.parseLong((String)this.bits.get(i), 2);
					String hexStr = Long.toHexString(check^(checksumParse));
					if (hexStr.length()==1)
						hexStr = "0"+hexStr;
					sb.append(hexStr);
					sb.append(" ");
				}
				this.bits.clear();
				// An interrupted record is only logged and never passed to the handler.
				if (frame == null) {
					logLine("Final=>% " + sb.toString() + "(interrupted)" + " lrc=>" + checksum);
					return;
				}
				String hexData = sb.toString().trim();
				logLine("Final=>% " + hexData + "lrc=>" + checksum);
				/**
				 * Receive command data process
				 */
				this.handler.setReadable(true);
				// Readable is set on every confirmed record, and two prefixes clear writable when
				// it is set.
				if (this.handler.isWritable() && (hexData.startsWith("32 3f 00 00") || hexData.startsWith("ff 3f 00 00")))
					this.handler.setWritable(false);
				// While not writable, this applies only when the data starts with none of these
				// four prefixes. A reply starting with either version prefix is converted byte by
				// byte to characters and stored as the reader version. Any other reply of at most
				// 50 characters (17 bytes, since n bytes take 3n-1) makes the handler writable
				// again.
				if (!this.handler.isWritable() && 
						!hexData.toLowerCase().startsWith("ff 00") &&
						!hexData.toLowerCase().startsWith("32 3f 00") && 
						!hexData.toLowerCase().startsWith("33 3f 00") &&
						!hexData.toLowerCase().startsWith("ff 3f 00")) {
					if (hexData.startsWith("69 4d 61 67 50 61 79 20 76") || hexData.startsWith("69 4d 69 78 50 61 79 20 76")) {
						String[] temp = hexData.split(" ");
						sb = new StringBuffer();
						for (int i = 0; i < temp.length; i++) {
							sb.append((char)Integer.parseInt(temp[i], 16));
						}
						this.handler.setReaderVersion(sb.toString());
						//Receive version
						this.handler.setWritable(true);
					} else {
						if (hexData.length()<=50) {
							this.handler.setWritable(true);
						}
					}
				}
				// Every confirmed record reaches onParseData, whatever the checks above decided.
				this.handler.onParseData(hexData);
			}
		}
		
	}
}
