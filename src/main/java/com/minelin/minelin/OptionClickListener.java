package com.minelin.minelin;

/**
 * The option's id, sound and type all arrive as separate strings.
 */
public interface OptionClickListener {
    void optionAudioClick(String id, String sound, String type);
}
