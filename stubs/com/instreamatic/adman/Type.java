// Stand-in for the Instreamatic Adman SDK (not served), with only the members that the plugin calls.
package com.instreamatic.adman;

public enum Type {
    AUDIO_ONLY, AUDIO_PLUS, VOICE, ANY
}
