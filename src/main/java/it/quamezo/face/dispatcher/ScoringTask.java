/*
 * Holds one scoring job: event id for duplicate checks, the queue it joins, and the work to run.
 */
package it.quamezo.face.dispatcher;

public class ScoringTask {
    public final long idEvento;
    public final ScoringType type;
    public final Runnable action;

    public ScoringTask(long idEvento, ScoringType type, Runnable action) {
        this.idEvento = idEvento;
        this.type = type;
        this.action = action;
    }
}
