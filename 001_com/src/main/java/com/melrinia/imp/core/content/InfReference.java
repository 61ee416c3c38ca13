/*
 * List of reference topics with filter lookup through InfTopic.accept: select copies every
 * matching topic, in order, into a new list, and find returns the first match or null.
 */
package com.melrinia.imp.core.content;

import java.util.ArrayList;

public class InfReference extends ArrayList<InfTopic> {

    public InfReference select(InfFilter filter) {
        InfReference ref = new InfReference();
        for (InfTopic topic : this) {
            if (topic.accept(filter)) {
                ref.add(topic);
            }
        }
        return ref;
    }

    public InfTopic find(InfFilter filter) {
        for (InfTopic topic : this) {
            if (topic.accept(filter)) {
                return topic;
            }
        }
        return null;
    }

    /**
     * Never returns null; when nothing matches, it gives a fresh empty topic that is not added to
     * this list.
     */
    public InfTopic findOrEmpty(InfFilter filter) {
        InfTopic topic;
        return (topic = find(filter)) == null ? new InfTopic() : topic;
    }

    public InfTopic findOrEmpty(String name, String value) {
        return findOrEmpty(new InfFilter(name, value));
    }
}
