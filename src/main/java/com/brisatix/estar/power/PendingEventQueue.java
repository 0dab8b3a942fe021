/*
 * Keeps a list of events and a last event time starting at -1; readers get a shallow copy of the
 * list, which clearEvents empties separately.
 */
package com.brisatix.estar.power;

import java.util.ArrayList;

public class PendingEventQueue
{
    private ArrayList events;
    long lastEventTime;

    public PendingEventQueue() {
        this.events = new ArrayList();
        this.lastEventTime = -1;
    }

    public ArrayList getEvents() {
        return (ArrayList)this.events.clone();
    }

    public void clearEvents() {
        this.events.clear();
    }
}
