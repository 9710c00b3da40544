package com.minelin.minelin.EventBus;

/**
 * В классе содержиться информация о эпизоде сериала и его звуке в плеере
 **/
public class PlayerOptionEvent {
    private final String ep_index;
    private final String sound;

    /**
     * Both values are Strings, including the episode index, so the receiver has to parse it.
     */
    public PlayerOptionEvent(String ep_index, String sound) {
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
