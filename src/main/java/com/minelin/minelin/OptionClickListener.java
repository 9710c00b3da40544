package com.minelin.minelin;

/**
 * Audio name, language and code all arrive as separate strings.
 */
public interface OptionClickListener {
    void optionAudioClick(String audioName, String audioLanguage, String audioCode);
}
