// Stand-in for the imagpay card-reader SDK (not to be had): the listener CardReaderService implements,
// written from its callers.
package com.imagpay;

public interface SwipeListener {
	void onStarted(SwipeEvent event);
	void onStopped(SwipeEvent event);
	void onConnected(SwipeEvent event);
	void onDisconnected(SwipeEvent event);
	void onReadData(SwipeEvent event);
	void onParseData(SwipeEvent event);
}
