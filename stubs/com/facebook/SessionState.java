// Stand-in for the Facebook Android SDK 3's SessionState: the states the stand-in Session reports.
package com.facebook;

public enum SessionState {
    OPENED,
    CLOSED_LOGIN_FAILED,
    CLOSED
}
