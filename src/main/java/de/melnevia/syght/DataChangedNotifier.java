package de.melnevia.syght;

/**
 * Observer of a Listener; told of every change of the object it was added to.
 */
public interface DataChangedNotifier {
    void onDataChanged(Listener listener);
}
