/*
 * Contract for an update step that can run, undo itself and report progress.
 */
package com.drabenix.update;

public interface UpdateAction {
    UpdateAction newInstance ();

    void execute ();

    void rollback ();

    String describe ();

    int progress ();

    String progressDescription ();
}
