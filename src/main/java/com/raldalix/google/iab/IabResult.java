package com.raldalix.google.iab;

/**
 * The outcome of a billing call: the billing service's response code (0 is success; the helper's
 * own failures are negative) and a message saying what happened.
 */
public class IabResult {

    private int mResponse;
    private String mMessage;

    IabResult(int response, String message) {
        mResponse = response;
        // The code is appended so that every logged result carries it: ("Bad", 5) reads "Bad
        // (response: 5)", and toString adds "IabResult: " before that.
        mMessage = message + " (response: " + response + ")";
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage;
    }
}
