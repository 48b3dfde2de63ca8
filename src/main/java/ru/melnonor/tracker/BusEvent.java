/*
 * Pairs an event name with an untyped payload, both set by the constructor.
 */
package ru.melnonor.tracker;

public class BusEvent {

    public String name;

    Object data;

    BusEvent(String name, Object data) {
        this.name = name;
        this.data = data;
    }

}
