package com.fenravo.mozi24.billing;

/**
 * The outcome of a billing operation: a response code and its message.
 */
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public String getMessage() {
		return mMessage;
	}
}
