package com.minelin.minelin.EventBus;

/**
 * В классе содержиться информация о эпизоде сериала и его субтитрах для в плеере
 **/
public class PlayerOptionSubtitleEvent {
    private final String ep_index;
    private final String sound;

    /**
     * The second value is read through getSound(), the same accessor name PlayerOptionEvent uses.
     */
    public PlayerOptionSubtitleEvent(String ep_index, String sound) {
        this.ep_index = ep_index;
        this.sound = sound;
    }

    public String getEp_index() {
        return ep_index;
    }

    public String getSound() {
        return sound;
    }
}
