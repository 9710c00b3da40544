/*
 * Event type with no fields; only its class identifies it.
 */
package com.minelin.minelin.EventBus;

public class MyCustomEvent {
}
