/*
 * Checks the order ScoringRequest gives a PriorityBlockingQueue: a higher priority comes out
 * first, and between equal priorities the request created earlier comes out first.
 */
package it.quamezo.face.scoring;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.concurrent.PriorityBlockingQueue;

import org.junit.jupiter.api.Test;

class ScoringRequestTest {

	private static ScoringRequest request(int priority) {
		return new ScoringRequest(null, null, null, 0.5, priority, null);
	}

	@Test
	void theQueueGivesTheHigherPriorityFirstThenTheOlder() {
		PriorityBlockingQueue<ScoringRequest> queue = new PriorityBlockingQueue<>();
		// firstHigh is built before secondHigh, so only creation order tells them apart.
		ScoringRequest low = request(1), firstHigh = request(5), secondHigh = request(5);
		queue.offer(low);
		queue.offer(firstHigh);
		queue.offer(secondHigh);
		assertSame(firstHigh, queue.poll());
		assertSame(secondHigh, queue.poll());
		assertSame(low, queue.poll());
	}
}
