/*
 * Repeats onTick every ms milliseconds on the thread whose Looper the no-argument Handler binds
 * to, by reposting one delayed message. start and stop only flip the shared stoped flag and add or
 * drop that message.
 */
package ru.zenrenix.taxi064;

import android.os.Handler;
import android.os.Message;

/**
 * Таймер: вызывает onTick каждые ms миллисекунд, пока не остановлен.
 */
public abstract class CrudeTimer {
    private boolean stoped = true;
    private int ms;

    public abstract void onTick();

    public CrudeTimer(int ms) {
        this.ms = ms;
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!stoped) {
                onTick();
                // onTick may call stop(), so the flag is checked again before the next message is
                // posted.
                if (!stoped)
                    sendEmptyMessageDelayed(0, ms);
            }
        }
    };

    /**
     * Calling start on a running timer does nothing; the first tick comes after ms, not at once.
     */
    public void start() {
        if (stoped) {
            stoped = false;
            handler.sendEmptyMessageDelayed(0, ms);
        }
    }

    /**
     * Останавливает таймер
     */
    public void stop() {
        stoped = true;
        handler.removeMessages(0);
    }
}
