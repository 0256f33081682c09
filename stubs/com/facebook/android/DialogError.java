// Stand-in for the Facebook SDK's DialogError, with only what the plug-in uses.
package com.facebook.android;

public class DialogError extends Exception {

    public DialogError(String message) {
        super(message);
    }
}
