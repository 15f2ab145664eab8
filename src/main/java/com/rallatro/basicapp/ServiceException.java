package com.rallatro.basicapp;

/**
 * A failed server call: the message and a code (the HTTP status, -1009 when offline, -1 when no
 * answer came).
 */
public class ServiceException extends Exception {

    private final int code;

    public ServiceException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
