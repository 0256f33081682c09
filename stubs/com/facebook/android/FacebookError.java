// Stand-in for the Facebook SDK's FacebookError, with only what the plug-in uses.
package com.facebook.android;

public class FacebookError extends RuntimeException {

    public FacebookError(String message) {
        super(message);
    }
}
