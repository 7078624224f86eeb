/*
 * Chooses the ScoringManager queue; SCORING2 jobs run first and can interrupt a running SCORING3
 * job.
 */
package it.quamezo.face.dispatcher;

public enum ScoringType {
    SCORING2,
    SCORING3
}
