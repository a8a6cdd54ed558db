/*
 * Streams a SignalPlayer's queued sample buffers to its AudioTrack until the player's running flag
 * clears, then stops the track and sets finished. The queue is shared with sendHex under the
 * queue's own lock, and when it is empty the silence buffer is written instead.
 */
package unnamed;

public final class PlaybackRunnable implements Runnable {
	private SignalPlayer player;
	
	public PlaybackRunnable(SignalPlayer player) {
		this.player = player;
	}
	
	@Override
	public final void run(){
		this.player.track.play();
		while( this.player.running ){
			short[] source = null;
			try {
				synchronized (this.player.queue) {
					if (!this.player.queue.isEmpty())
						source = (short[]) this.player.queue.remove(0);
				}

				if (source==null) 
					source = this.player.silence;
				int cursor = 0;
				// Writes in slices of sampleRate samples and then the remainder; for example,
				// 100000 samples at 44100 go out as 44100, 44100 and 11800.
				while (cursor+this.player.sampleRate <= source.length) {
					this.player.track.write(source, cursor, this.player.sampleRate);
					cursor = cursor + this.player.sampleRate;
				}
				this.player.track.write(source, cursor, source.length-cursor);
			}catch(Exception e){
				
			}
		}
		try {
			if (this.player.track!=null)
				this.player.track.stop();
		}catch(Exception e){}
		this.player.finished = true;
   	}
}
