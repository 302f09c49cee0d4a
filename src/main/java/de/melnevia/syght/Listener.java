/*
 * Base class that gives a model object a list of subscribers with no duplicates, and a method that
 * tells each of them, passing itself, that its data changed.
 */
package de.melnevia.syght;

import android.util.Log;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

public abstract class Listener {

    private final List<DataChangedNotifier> listeners = new ArrayList<DataChangedNotifier>();

    public void addListener(DataChangedNotifier listener) {
        if(!listeners.contains(listener))
            listeners.add(listener);
    }
    public void removeListener(DataChangedNotifier listener) {
        listeners.remove(listener);
    }

    protected void notifyListeners() {

        Log.d("Syght","Listener named " + this + "notifies all listener ");

        try {
            for (DataChangedNotifier listener : listeners) {
                listener.onDataChanged(this);
            }
        } catch (ConcurrentModificationException e) {
            Log.e("Syght","notify Listener: " + e);
        }
    }
}
