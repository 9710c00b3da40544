package com.minelin.minelin.network;

/** Thrown by {@link RefreshCall} when the refresh token itself is rejected. */
public class RefreshRejectedException extends Exception {
    /**
     * A separate type, so only this failure clears the session.
     */
    public RefreshRejectedException(String message) {
        super(message);
    }
}
