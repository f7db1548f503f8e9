/*
 * Mutable holder pairing an integer status code with a string body.
 */
package com.mimeza.prefs;

public class MetaEntry {
    public int statusCode;
    public String body;
}
