// Stand-in for the Instreamatic Adman SDK (not served), with only the members that the plugin calls.
package com.instreamatic.adman;

public enum Slot {
    PREROLL, MIDROLL, POSTROLL, DEFAULT
}
