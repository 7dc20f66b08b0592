// Stand-in for the Facebook SDK 3.x SessionState (sign-in service).
package com.facebook;

public enum SessionState {
    /**
     * The real enum also has CREATED_TOKEN_LOADED, OPENED_TOKEN_UPDATED and CLOSED_LOGIN_FAILED.
     */
    CREATED, OPENING, OPENED, CLOSED
}
