/*
 * Queues short sound clips, either raw resources or file paths, and plays them one at a time
 * through one shared MediaPlayer driven by a Handler. playPrice turns an amount into a spoken
 * sequence of number and unit clips, each in the grammatical form its count needs. playEvent
 * queues one clip per event and prefers a user-chosen file over the built-in resource. The head of
 * soundQueue is the clip that is playing, and completion posts message 0 to release it and start
 * the next. playAlert replaces everything with an alert file that loops until stopEvent, and
 * setIsPlay(false) stops playback so the handler discards the queue.
 */
package ru.zenrenix.taxi064;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;

public class SoundManager {

	public static enum SoundEvents {
		Message, InternalMessage, CachedPacket, Disconnect, IncomingOrder, FreeOrder, RefuseOrder, PrizeOrder
	}

	/**
	 * Gate checked by the handler: while this is false and no alert is set, each handler message
	 * clears the queue instead of playing.
	 */
	private static boolean isPlay;
	/**
	 * Set by playAlert when an alert file is configured. While it is true, playPrice,
	 * playSectionSoundFiles and playEvent queue nothing, and the handler keeps re-queuing the
	 * alert, so it repeats until stopEvent clears the flag.
	 */
	private static boolean isAlert = false;

	/**
	 * Index 0 is the clip currently playing; it is removed only when its player is released or
	 * fails to start.
	 */
	private static ArrayList<Sound> soundQueue = new ArrayList<Sound>();

	private static MediaPlayer player = null;
	/**
	 * Uptime at which the current clip started; onPlayerComplete uses it to compute the delay
	 * before advancing.
	 */
	private static long startPlayingTime;

	/**
	 * Turning playback off also releases the clip that is currently playing.
	 */
	public static void setIsPlay(boolean pIsPlay) {
		isPlay = pIsPlay;
		if (!isPlay)
			stopEvent();
	}

	/**
	 * An empty alert-sound preference turns the alert off instead of playing it.
	 */
	public static void playAlert() {
		if (!Preferences.getAlertSound().equals("")) {
			isAlert = true;
			playQueue();
		} else
			isAlert = false;
	}

	/**
	 * The sign is dropped by Math.abs. Example: 1234567.89 queues topay, then 1 million, 234
	 * thousand, 567 rubles, 89 kopecks, then thank.
	 */
	public static void playPrice(double amnt) {

		if (isAlert)
			return;

		addToQueueRes(R.raw.topay);

		double ar = Math.abs(amnt);

		// Split the amount into millions, thousands, units and kopecks
		int num1000000 = (int) ar % 1000000000 / 1000000;
		// The int cast binds to ar before %, so the fraction is truncated first. 1234567.89 gives
		// 1, 234 and 567, and kop rounds 0.89×100 to 89.
		int num1000 = (int) ar % 1000000 / 1000;
		int num1 = (int) ar % 1000;
		int kop = (int) (Math.round((ar - Math.floor(ar)) * 100d));

		if (num1000000 != 0) {
			playSectionSoundFiles(num1000000, true, "1000000");
		}

		if (num1000 != 0) {
			playSectionSoundFiles(num1000, false, "1000");
		}

		// When the units group is zero but a larger group was spoken, only the plural rubles word
		// is queued, so 5000 gives n5, n1000_multi_gen, rub_multi_gen. An amount of 0 falls to the
		// else branch and is read as n0 plus rub_multi_gen.
		if ((num1 == 0) && ((num1 != 0) || (num1000 != 0) || (num1000000 != 0))) {
			addToQueueRes(R.raw.rub_multi_gen);
		} else {
			playSectionSoundFiles(num1, true, "rub");
		}

		// Zero kopecks are omitted entirely.
		if (kop != 0) {
			playSectionSoundFiles(kop, false, "kop");
		}

		addToQueueRes(R.raw.thank);

		playQueue();
	}

	/**
	 * Queues one group of 0–999 followed by its unit word, which is million, thousand, ruble or
	 * kopeck. The unit takes the singular form when the last digit is 1 outside the teens, the
	 * _gen form for 2–4 outside the teens, and _multi_gen otherwise. When male is false, a final 1
	 * or 2 uses the feminine clip, so 21 thousands gives n20, n1_fem, n1000.
	 */
	private static void playSectionSoundFiles(int number, boolean male,
			String sectFileName) {

		if (isAlert)
			return;

		// Zero is read as the zero clip followed by the plural unit word.
		if (number == 0) {
			addToQueueRes(R.raw.n0);
			if (sectFileName.equals("1000000"))
				addToQueueRes(R.raw.n1000000_multi_gen);
			else if (sectFileName.equals("1000"))
				addToQueueRes(R.raw.n1000_multi_gen);
			else
				if (sectFileName.equals("rub")) addToQueueRes(R.raw.rub_multi_gen);
				else addToQueueRes(R.raw.kop_multi_gen);

		} else {

			int num100 = number % 1000 / 100;
			int num10 = number % 100 / 10;
			int num1 = number % 10;

			int sectFinish;

			// Teens (num10 == 1) skip both of these branches and take _multi_gen, so 11 gives n11
			// followed by the plural unit.
			if ((num1 == 1) && (num10 != 1)) {
				if (sectFileName.equals("1000000"))
					sectFinish = R.raw.n1000000;
				else if (sectFileName.equals("1000"))
					sectFinish = R.raw.n1000;
				else
					if (sectFileName.equals("rub")) sectFinish = R.raw.rub;
					else sectFinish = R.raw.kop;

			} else if (((num1 == 2) || (num1 == 3) || (num1 == 4))
					&& (num10 != 1)) {
				if (sectFileName.equals("1000000"))
					sectFinish = R.raw.n1000000_gen;
				else if (sectFileName.equals("1000"))
					sectFinish = R.raw.n1000_gen;
				else
					if (sectFileName.equals("rub")) sectFinish = R.raw.rub_gen;
					else sectFinish = R.raw.kop_gen;

			} else {
				if (sectFileName.equals("1000000"))
					sectFinish = R.raw.n1000000_multi_gen;
				else if (sectFileName.equals("1000"))
					sectFinish = R.raw.n1000_multi_gen;
				else
					if (sectFileName.equals("rub")) sectFinish = R.raw.rub_multi_gen;
					else sectFinish = R.raw.kop_multi_gen;
			}

			// Hundreds come first, as one clip per hundreds digit.
			if (num100 != 0)
				switch (num100 * 100) {
				case 100:
					addToQueueRes(R.raw.n100);
					break;
				case 200:
					addToQueueRes(R.raw.n200);
					break;
				case 300:
					addToQueueRes(R.raw.n300);
					break;
				case 400:
					addToQueueRes(R.raw.n400);
					break;
				case 500:
					addToQueueRes(R.raw.n500);
					break;
				case 600:
					addToQueueRes(R.raw.n600);
					break;
				case 700:
					addToQueueRes(R.raw.n700);
					break;
				case 800:
					addToQueueRes(R.raw.n800);
					break;
				case 900:
					addToQueueRes(R.raw.n900);
					break;
				}

			// Tens from 20 upward take a tens clip and then an optional units clip. Teens are
			// handled below as single clips.
			if ((num10 != 0) && (num10 != 1)) {
				switch (num10 * 10) {
				case 10:
					addToQueueRes(R.raw.n10);
					break;
				case 20:
					addToQueueRes(R.raw.n20);
					break;
				case 30:
					addToQueueRes(R.raw.n30);
					break;
				case 40:
					addToQueueRes(R.raw.n40);
					break;
				case 50:
					addToQueueRes(R.raw.n50);
					break;
				case 60:
					addToQueueRes(R.raw.n60);
					break;
				case 70:
					addToQueueRes(R.raw.n70);
					break;
				case 80:
					addToQueueRes(R.raw.n80);
					break;
				case 90:
					addToQueueRes(R.raw.n90);
					break;
				}

				if (num1 != 0) {

					if (!male && ((num1 == 1) || (num1 == 2))) {
						switch (num1) {

						case 1:
							addToQueueRes(R.raw.n1_fem);
							break;
						case 2:
							addToQueueRes(R.raw.n2_fem);
							break;
						}
					} else {
						switch (num1) {
						case 1:
							addToQueueRes(R.raw.n1);
							break;
						case 2:
							addToQueueRes(R.raw.n2);
							break;
						case 3:
							addToQueueRes(R.raw.n3);
							break;
						case 4:
							addToQueueRes(R.raw.n4);
							break;
						case 5:
							addToQueueRes(R.raw.n5);
							break;
						case 6:
							addToQueueRes(R.raw.n6);
							break;
						case 7:
							addToQueueRes(R.raw.n7);
							break;
						case 8:
							addToQueueRes(R.raw.n8);
							break;
						case 9:
							addToQueueRes(R.raw.n9);
							break;
						}
					}
				}

			} else if ((num10 == 0) && (num1 != 0)) {

				// A lone units digit with no tens, as in 5 or 305.
				if (!male && ((num1 == 1) || (num1 == 2))) {

					switch (num1) {
					case 1:
						addToQueueRes(R.raw.n1_fem);
						break;
					case 2:
						addToQueueRes(R.raw.n2_fem);
						break;
					}

				} else
					switch (num1) {
					case 1:
						addToQueueRes(R.raw.n1);
						break;
					case 2:
						addToQueueRes(R.raw.n2);
						break;
					case 3:
						addToQueueRes(R.raw.n3);
						break;
					case 4:
						addToQueueRes(R.raw.n4);
						break;
					case 5:
						addToQueueRes(R.raw.n5);
						break;
					case 6:
						addToQueueRes(R.raw.n6);
						break;
					case 7:
						addToQueueRes(R.raw.n7);
						break;
					case 8:
						addToQueueRes(R.raw.n8);
						break;
					case 9:
						addToQueueRes(R.raw.n9);
						break;
					}

			} else if (num10 == 1) {
				// 11 through 19 each have their own clip, and num1 == 0 reaches default and plays
				// n10.
				switch (num10 * 10 + num1) {

				case 11:
					addToQueueRes(R.raw.n11);
					break;
				case 12:
					addToQueueRes(R.raw.n12);
					break;
				case 13:
					addToQueueRes(R.raw.n13);
					break;
				case 14:
					addToQueueRes(R.raw.n14);
					break;
				case 15:
					addToQueueRes(R.raw.n15);
					break;
				case 16:
					addToQueueRes(R.raw.n16);
					break;
				case 17:
					addToQueueRes(R.raw.n17);
					break;
				case 18:
					addToQueueRes(R.raw.n18);
					break;
				case 19:
					addToQueueRes(R.raw.n19);
					break;
				default:
					addToQueueRes(R.raw.n10);
					break;
				}
			}
			// The unit word always follows the digits.
			addToQueueRes(sectFinish);
		}
	}

	/**
	 * CachedPacket and Disconnect leave res at 0 and queue nothing. PrizeOrder has no preference
	 * file, so its resource always plays.
	 */
	public static void playEvent(SoundEvents e) {

		if (isAlert)
			return;

		String file = "";
		int res = 0;

		switch (e) {

		case Message:
			res = R.raw.r_tele4;
			file = Preferences.getMessageSound();
			break;
		case InternalMessage:
			res = R.raw.talk;
			file = Preferences.getIntMessageSound();
			break;
		case IncomingOrder:
			res = R.raw.protect;
			file = Preferences.getOrderSound();
			break;
		case FreeOrder:
			res = R.raw.inv1;
			file = Preferences.getFreeOrderSound();
			break;
		case RefuseOrder:
			res = R.raw.basetry;
			file = Preferences.getRefuseSound();
			break;
		case PrizeOrder:
			res = R.raw.prize;
			break;
		default:
			break;
		}

		// Every other event sets a nonzero res, so a clip is queued even when the preference file
		// is empty, and the handler then falls back to the resource.
		if (res != 0) {
			addToQueue(res, file);
			playQueue();
		}

	}

	private static void addToQueueRes(int resId) {
		soundQueue.add(new Sound(resId, ""));
	}

	private static void addToQueue(int res, String file) {
		soundQueue.add(new Sound(res, file));
	}

	private static void playQueue() {
		playHandler.sendEmptyMessage(1);
	}

	/**
	 * Message 0 advances the queue by one step: it releases the finished player, drops its entry
	 * and starts the new head. Message 1 (playQueue) starts the head only when nothing plays, or
	 * cuts in for the alert. Error paths drop the failing head and post again so the queue keeps
	 * moving.
	 */
	private static Handler playHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (isPlay || isAlert) {

				// The player != null test means a message 0 posted by an error path, which has
				// already nulled player and removed the head, does not remove a second entry.
				// Message 1 with a player active skips this block, so the current clip continues.
				if (player != null && (msg.what == 0 || isAlert)) {
					player.release();
					player = null;
					soundQueue.remove(0);
				}

				// isAlert stays set, so every completion reaches this point again and re-adds the
				// alert, which makes it loop. resId -1 keeps the alert off the resource path.
				if (isAlert) {
					soundQueue.clear();
					soundQueue.add(new Sound(-1, Preferences.getAlertSound()));
				}

				if (!soundQueue.isEmpty() && (player == null)) {

					// An empty file means a built-in resource. A non-empty file, including the
					// alert, is played from its path.
					if (soundQueue.get(0).file.equals("")) {
						if (soundQueue.get(0).resId > 0) {
							try {
								// MediaPlayer.create returns null on failure, so the broad catch
								// also covers the NullPointerException thrown by start().
								player = MediaPlayer.create(Core
										.getMainContext(),
										soundQueue.get(0).resId);
								player.start();
								startPlayingTime = SystemClock.uptimeMillis();
								player.setOnCompletionListener(onPlayerComplete);
							} catch (Exception e) {
								Logger.error("playHandler "
										+ soundQueue.get(0).resId + " error: "
										+ e.toString());
								player = null;
								soundQueue.remove(0);
								// player is already null here, so the posted message 0 skips the
								// release step and only starts the next entry.
								playHandler.sendEmptyMessage(0);
							}
						}
					} else {
						try {
							player = new MediaPlayer();
							player.setDataSource(soundQueue.get(0).file);
							// prepare() is synchronous and blocks the handler's thread until the
							// file is ready.
							player.prepare();
							player.start();
							startPlayingTime = SystemClock.uptimeMillis();
							player.setOnCompletionListener(onPlayerComplete);
						} catch (IOException e) {
							Logger.error("playHandler " + soundQueue.get(0).file
									+ " error: " + e.toString());
							player = null;
							soundQueue.remove(0);
							playHandler.sendEmptyMessage(0);
						}
					}
				}

			} else {
				soundQueue.clear();
			}
		}
	};

	/**
	 * Advances the queue once the clip's full duration has passed since it started. The delay is
	 * startPlayingTime + duration − now: a start at 1000 ms, a duration of 2500 ms and completion
	 * at 3400 ms give 100 ms, and a zero or negative delay is delivered at once.
	 */
	private static MediaPlayer.OnCompletionListener onPlayerComplete = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			playHandler
					.sendEmptyMessageDelayed(0, (startPlayingTime + player
							.getDuration()) - SystemClock.uptimeMillis());
		}
	};

	/**
	 * Acts only while a clip is active: it releases the clip, drops its entry and ends the alert
	 * loop. No message is posted, so the remaining entries wait for the next playQueue, which
	 * clears them when isPlay is false.
	 */
	public static void stopEvent() {
		if (player != null) {
			player.release();
			player = null;
			soundQueue.remove(0);
			isAlert = false;
		}
	}

	/**
	 * A queued clip. When file is empty, resId names the raw resource; otherwise the file path is
	 * played and resId is not used.
	 */
	private static class Sound {
		public int resId = 0;
		public String file = "";

		public Sound(int pResId, String pFile) {
			resId = pResId;
			file = pFile;
		}
	}
}
