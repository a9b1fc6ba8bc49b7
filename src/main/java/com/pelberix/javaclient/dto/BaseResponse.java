package com.pelberix.javaclient.dto;

/**
 * The envelope of every reply: its kind, and a message when it failed.
 */
public class BaseResponse {
    private ResponseKind kind;
    private String message;

    public ResponseKind getKind() {
        return kind;
    }

    public String getMessage() {
        return message;
    }
}
