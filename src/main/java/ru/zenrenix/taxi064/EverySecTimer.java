/*
 * Calls onTick at most once per uptime second by polling every 200 ms on the handler's thread and
 * firing when uptimeMillis/1000 changes. start waits for the next second boundary; startNow sets
 * lastSec to zero so the first poll ticks at once. After stop, the next poll is not rescheduled.
 */
package ru.zenrenix.taxi064;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public abstract class EverySecTimer {
    private boolean stoped = true;
    private long lastSec;

    public abstract void onTick();

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!stoped) {
                long sec = SystemClock.uptimeMillis() / 1000;
                if (sec != lastSec) {
                    lastSec = sec;
                    onTick();
                }
                sendEmptyMessageDelayed(0, 200);
            }
        }
    };

    public void start() {
        if (stoped) {
            stoped = false;
            handler.sendEmptyMessage(200);
            lastSec = SystemClock.uptimeMillis() / 1000;
        }
    }

    public void startNow() {
        stoped = false;
        handler.sendEmptyMessage(0);
        lastSec = 0;
    }

    /**
     * Останавливает таймер
     */
    public void stop() {
        stoped = true;
    }
}
