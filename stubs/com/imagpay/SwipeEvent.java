// Stand-in for the imagpay card-reader SDK (not to be had): one reader event, its value the decoded
// data ("xx xx ..." hex for onParseData, an 8-character bit string for onReadData, "" otherwise).
package com.imagpay;

import java.util.EventObject;

public class SwipeEvent extends EventObject {
	private final String value;

	public SwipeEvent(Object source, String value) {
		super(source);
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
