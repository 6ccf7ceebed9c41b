/*
 * Keeps registered listeners in two structures that every mutator updates together: a hash map
 * keyed by the listener's unwrapped identity, used for lookup and removal, and a sorted set whose
 * order comes from ListenerComparator. Each change clears the cached list. getListenersView then
 * rebuilds it from the set on its next call, so a caller holds a read-only copy that later changes
 * do not alter.
 */
package com.taobao.hotcode2.integration.reloader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

class ListenerContainer {

    Map<ListenerKey, ListenerValue> listenerMap = new HashMap<ListenerKey, ListenerValue>();
    /**
     * Ordering rests entirely on ListenerComparator, and a TreeSet keeps only one of any two
     * values the comparator rates equal.
     */
    Set<ListenerValue> listenerSet = new TreeSet<ListenerValue>(new ListenerComparator());

    List<ListenerValue> listenersView = null;

    public void add(int index, Object listener) {
        ListenerValue listenerValue = new ListenerValue(listener, index);
        listenerMap.put(new ListenerKey(listener), listenerValue);
        listenerSet.add(listenerValue);
        listenersView = null;   //Make view resettable
    }

    public void remove(ListenerValue listenerValue) {
        if (listenerValue == null) {
            return;
        }
        listenerMap.values().remove(listenerValue);
        listenerSet.remove(listenerValue);
        listenersView = null;   //Make view resettable
    }

    public boolean remove(Object listener) {
        // The lookup goes through ListenerKey, so passing a wrapper or the bare listener finds the
        // same entry.
        ListenerValue listenerValue = listenerMap.remove(new ListenerKey(listener));
        if (listenerValue == null) {
            return false;
        }
        listenersView = null;   //Make view resettable
        return listenerSet.remove(listenerValue);
    }

    public boolean contains(Object listener) {
        return listenerMap.containsKey(new ListenerKey(listener));
    }

    public int size() {
        return listenerSet.size();
    }

    public List<ListenerValue> getListenersView() {
        if (listenersView == null) {
            listenersView = Collections.unmodifiableList(new ArrayList<ListenerValue>(listenerSet));
        }
        return listenersView;
    }

}
