/*
 * Carries one boolean flag, set in the constructor and changeable afterward through setPassThough,
 * so the event object is mutable.
 */
package com.minelin.minelin.EventBus;

public class PassThoughEvent {

    private boolean isPassThough;

    public PassThoughEvent(boolean isPassThough) {
        this.isPassThough = isPassThough;
    }

    public boolean isPassThough() {
        return isPassThough;
    }

    public void setPassThough(boolean passThough) {
        isPassThough = passThough;
    }
}
