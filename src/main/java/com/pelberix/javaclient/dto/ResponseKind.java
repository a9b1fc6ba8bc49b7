package com.pelberix.javaclient.dto;

/**
 * The reply's kind, named as the JSON writes it.
 */
public enum ResponseKind {
    success,
    error
}
