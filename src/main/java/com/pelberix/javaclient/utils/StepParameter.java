package com.pelberix.javaclient.utils;

/**
 * The string from asString must be accepted by fromString and restore an equal value.
 */
public interface StepParameter {

    //return string which could be parsed to same object
    String asString();
    void fromString(String input);
}
