/*
 * Carries one scoring job: the event, the query and target JSON, the detection confidence level,
 * the priority and the future that receives the result. Its ordering uses the priority first and a
 * creation counter second, so jobs of equal priority keep the order in which they were created.
 */
package it.quamezo.face.scoring;

import it.quamezo.db.ResParm;
import it.quamezo.face.Evento;
import it.quamezo.util.Vectumerator;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Richiesta di scoring in coda. L'ordine naturale e' per priorita' (il valore piu' alto passa
 * prima) e, a pari priorita', per ordine di arrivo.
 */
class ScoringRequest implements Comparable<ScoringRequest> {

	/**
	 * Shared by all instances and all threads; incrementAndGet gives each new request a distinct,
	 * increasing number, starting from 1.
	 */
	private static final AtomicLong SEQUENZA = new AtomicLong();

	final Evento evento;
	final JsonArray jsonQuery;
	final JsonObject jsonTarget;
	final double confDetectLevel;
	final int priority;
	final CompletableFuture<Vectumerator<Future<ResParm>>> future;
	/**
	 * Assigned when the request is built, so a request created later sorts after an earlier one of
	 * the same priority.
	 */
	private final long sequenza = SEQUENZA.incrementAndGet();

	ScoringRequest(Evento evento, JsonArray jsonQuery, JsonObject jsonTarget, double confDetectLevel, int priority,
			CompletableFuture<Vectumerator<Future<ResParm>>> future) {
		this.evento = evento;
		this.jsonQuery = jsonQuery;
		this.jsonTarget = jsonTarget;
		this.confDetectLevel = confDetectLevel;
		this.priority = priority;
		this.future = future;
	}

	@Override
	public int compareTo(ScoringRequest other) {
		// The arguments are swapped to sort in descending order: this=5 and other=3 gives
		// compare(3,5) = -1, so this comes first; at equal priority, sequence 7 comes before 9.
		if (priority != other.priority)
			return Integer.compare(other.priority, priority);
		return Long.compare(sequenza, other.sequenza);
	}
}
