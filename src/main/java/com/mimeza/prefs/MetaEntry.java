package com.mimeza.prefs;

public class MetaEntry {
    public int value;
    public String name;
}
