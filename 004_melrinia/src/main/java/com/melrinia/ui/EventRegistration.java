package com.melrinia.ui;

import java.util.Arrays;

/**
 * Binds a named event mask to source field names; subclasses decide how to handle it.
 */
public abstract class EventRegistration {

	protected EventRegistration() {
	}
	
	/**
	 * Creates new EventRegistration.
	 * @param name			event name
	 * @param events_mask	EventBinder event mask (AWTEvent)
	 * @param sources		source variables names
	 */
	public EventRegistration(String name, int events_mask, String[] sources) {
		this.eventsMask = events_mask;
		this.sources = sources;
		this.name = name;
	}
	
	/**
	 * Creates new EventRegistration.
	 * @param name		event name
	 * @param events	EventBinder event names (AWTEvent)
	 * @param sources	source variables names
	 */
	public EventRegistration(String name, String[] events, String[] sources) {
		for(int i=0; i<events.length; i++) {
			// Masks of all event names are OR-ed together, so duplicate names change nothing.
			eventsMask |= EventBinder.getEventMask(events[i]);
		}
		this.sources = sources;
		this.name = name;
	}

	/**
	 * Handles the event.
	 * @param tagName tag name
	 * @param eb event binder
	 */
	abstract public void handle(String tagName, EventBinder eb);
	
	/**
	 * Returns the name.
	 * @return String
	 */
	public String getName() {
		return name;
	}
	
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
    
	public boolean isFlagged() {
		return flagged;
	}
	
	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}
	
    public boolean equals(Object o) {
        if (!(o instanceof EventRegistration))
            return false;

        EventRegistration er = (EventRegistration) o;
        
        // A registration with null sources or name equals nothing, not even itself.
        return 
        	(sources == null || name == null) ? false : (
        eventsMask == er.eventsMask
        	&& Arrays.equals(sources, er.sources)
            && name.equals(er.name)
            && enabled == er.enabled
            && flagged == er.flagged);
    }
    
	/**
	 * Throws on null name, matching equals rejecting such registrations; enabled and flagged are
	 * left out, which equal objects still share.
	 */
	public int hashCode() {
		return name.hashCode() + Arrays.hashCode(sources) + eventsMask;
	}

	public String toString() {
		StringBuffer ss = new StringBuffer();
		// Every source gets a trailing "&", so two sources print as "a&b&".
		for(int i=0; i<sources.length; i++) {
           ss.append(sources[i]).append("&");
		}

		return name + " events_mask=" + Integer.toString(eventsMask) + " s=" + ss;
	}



	public int eventsMask = 0;
    public String[] sources; //sources of event : field names
    public String name;
	private boolean enabled = true;
	private boolean flagged = false;
}
