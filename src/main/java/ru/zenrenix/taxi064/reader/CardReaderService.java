/*
 * Bound service that wraps the swipe library's SwipeHandler and forwards reader events to the
 * client Messenger received at bind time. onBind builds the handler and keeps the Messenger;
 * onUnbind powers the reader off, releases the handler and sets it to null. Each event goes out as
 * a Message whose bundle holds one key naming it: "started", "disconnected", "read" or "track".
 * Powering on and off runs on new threads, triggered by a connection event or by "start" and
 * "stop" intents.
 */
package ru.zenrenix.taxi064.reader;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.imagpay.SwipeEvent;
import com.imagpay.SwipeHandler;
import com.imagpay.SwipeListener;

import ru.zenrenix.taxi064.utils.Logger;

public class CardReaderService extends IntentService {
    /**
     * Set by onUnbind and cleared by onBind; while it is true, createSwipe will not build a new
     * handler.
     */
    private boolean isUnbind;
    private SwipeHandler handler;
    private Messenger OutMessenger;

    public CardReaderService() {
        super("ReaderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // Only the "stop" and "start" keys are acted on, and "stop" is checked first when both are
        // present.
        if (extras.containsKey("stop")) {
            stop();
        } else if (extras.containsKey("start")) {
            start();
        }
    }

    private void createSwipe() {

        // Returns early when a handler already exists, so repeated binds reuse one handler.
        if (handler != null || isUnbind) return;

        handler = new SwipeHandler(this);
        handler.addSwipeListener(new SwipeListener() {
            @Override
            public void onStarted(SwipeEvent swipeEvent) {
                try
                {
                    // Sent to the client's Messenger; a RemoteException is dropped and the event
                    // is lost.
                    OutMessenger.send(getMessage("started", ""));
                }
                catch (RemoteException e)
                {
                }
            }
            @Override
            public void onStopped(SwipeEvent swipeEvent) {
            }
            @Override
            public void onConnected(SwipeEvent swipeEvent) {
                // A newly connected reader is powered on through the same path a "start" intent
                // uses.
                start();
            }
            @Override
            public void onDisconnected(SwipeEvent swipeEvent) {
                try
                {
                    OutMessenger.send(getMessage("disconnected", ""));
                }
                catch (RemoteException e)
                {
                }
            }
            @Override
            public void onReadData(SwipeEvent swipeEvent) {
                try
                {
                    OutMessenger.send(getMessage("read", swipeEvent.getValue()));
                }
                catch (RemoteException e)
                {
                }
            }

            @Override
            public void onParseData(SwipeEvent swipeEvent) {
                String data = swipeEvent.getValue();
                Logger.append(swipeEvent.getValue());

                // Only parsed data of at least 100 characters is forwarded, with spaces removed,
                // as "track". For example, a 99-character value is only logged.
                if (data.length() >= 100)
                {
                    try
                    {
                        OutMessenger.send(getMessage("track", data.replace(" ", "")));
                    }
                    catch (RemoteException e)
                    {
                        Logger.error("sending error: " + e.toString()
                                + " loc " + e.getLocalizedMessage());
                    }
                }

            }
        });
    }

    private void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a separate thread. When the reader is connected but unpowered and not
                // readable, it tests once and powers on only if it becomes readable. handler is
                // checked because a start intent may come with no client bound, and again after
                // the test because onUnbind may null it meanwhile.
                if (handler != null && handler.isConnected() && !handler.isPowerOn()) {
                    if (handler.isReadable()) {
                        handler.powerOn();
                    } else {
                        if (handler.test()) {
                            if (handler != null && handler.isReadable()) {
                                handler.powerOn();
                            }
                        }
                    }
                }
            }
        }).start();
    }

    private void stop() {
        // Skips creating the thread when there is no handler; the thread checks again because
        // onUnbind may clear it first.
        if (handler != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (handler != null && handler.isConnected()) {
                        if (handler.isPowerOn()) {
                            handler.powerOff();
                        }
                    }
                }
            }).start();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        isUnbind = false;
        createSwipe();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            OutMessenger = (Messenger) bundle.get("MESSENGER");
        }
        return OutMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The flag is set before teardown so that createSwipe cannot build a fresh handler while
        // this one is being released.
        isUnbind = true;

        if(handler.isConnected())
            if(handler.isPowerOn())
                handler.powerOff();

        handler.clearEnvironment();
        handler.onDestroy();
        handler = null;

        return super.onUnbind(intent);
    }

    public static Message getMessage(String what, String value) {
        // Builds a Message whose bundle holds the single string value under the key named by what;
        // the client's handlerService dispatches on that key.
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putString(what, value);
        msg.setData(b);
        return msg;
    }
}
