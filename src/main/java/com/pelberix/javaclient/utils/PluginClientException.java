package com.pelberix.javaclient.utils;

/**
 * The one exception that the client throws, whatever failed: the request, the reply or the set-up.
 */
public class PluginClientException extends RuntimeException {

    public PluginClientException(String message) {
        super(message);
    }

    public PluginClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public PluginClientException(Throwable cause) {
        super(cause);
    }
}
