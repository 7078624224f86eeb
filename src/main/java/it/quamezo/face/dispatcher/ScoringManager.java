/*
 * Schedules scoring jobs for events on one background worker using two queues, where SCORING2 jobs
 * take priority. submitTask starts the worker on first use and drops a job whose event id is
 * already waiting in the same queue. The worker polls the SCORING2 queue first and runs those jobs
 * on itself. Other jobs run on a separate thread that it watches and interrupts as soon as a
 * SCORING2 job arrives. Event ids leave the sets when their job starts, so the same event can be
 * queued again while it runs.
 */
package it.quamezo.face.dispatcher;

import it.quamezo.db.DBAdapter;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class ScoringManager {

    /**
     * Unbounded queues, so offer in submitTask always succeeds.
     */
    private static final BlockingQueue<ScoringTask> scoring2Queue = new LinkedBlockingQueue<>();
    private static final BlockingQueue<ScoringTask> scoring3Queue = new LinkedBlockingQueue<>();

    /**
     * Ids of events waiting, not running, in each queue; these reject duplicate submissions.
     */
    private static final Set<Long> eventiInCodaScoring2 = ConcurrentHashMap.newKeySet();
    private static final Set<Long> eventiInCodaScoring3 = ConcurrentHashMap.newKeySet();

    /**
     * Holds the thread running the current SCORING3 job, or null; printStatoCorrente reads it.
     */
    private static final AtomicReference<Thread> scoring3Thread = new AtomicReference<>();
    /**
     * Set only by submitTask; start() itself neither checks nor sets it.
     */
    private static final AtomicBoolean executorStarted = new AtomicBoolean(false);

    // Avvio manuale oppure lazy da submitTask
    public static void start() {
        new Thread(ScoringManager::runExecutor, "ScoringTaskExecutor").start();
    }

    public static void submitTask(ScoringTask task) {
        if (executorStarted.compareAndSet(false, true)) {
            start(); // lancio executor solo al primo task ricevuto
        }

        // Any type other than SCORING2 goes to the SCORING3 queue.
        if (task.type == ScoringType.SCORING2) {
            // Set.add returns false when the event is already waiting, so the new task is
            // discarded, not merged.
            if (eventiInCodaScoring2.add(task.idEvento)) {
                scoring2Queue.offer(task);
            }
        } else {
            if (eventiInCodaScoring3.add(task.idEvento)) {
                scoring3Queue.offer(task);
            }
        }
    }

    private static void runExecutor() {
        int ciclo = 0;
        try {
            // Each pass waits up to one second on SCORING2 and then, if that is empty, up to one
            // second on SCORING3, so an idle pass takes about two seconds.
            while (true) {
                ciclo++;

                // Every tenth pass (10, 20, 30…) logs the queues, about every twenty seconds when
                // idle.
                if (ciclo % 10 == 0) {
                    printStatoCorrente();
                }

                ScoringTask task = scoring2Queue.poll(1, TimeUnit.SECONDS);
                if (task != null) {
                    eventiInCodaScoring2.remove(task.idEvento); // lo rimuovo dalla set quando parte
                    logEsecuzione("scoring2", task.idEvento);
                    // SCORING2 runs inline on the worker; an exception from it is caught so the
                    // loop keeps running.
                    try {
                        task.action.run();
                    } catch (Exception ignored) {
                    }
                    // Goes back to the top so SCORING2 is checked again before any SCORING3 job.
                    continue;
                }

                final ScoringTask scoring3task = scoring3Queue.poll(1, TimeUnit.SECONDS);
                if (scoring3task != null) {
                    eventiInCodaScoring3.remove(scoring3task.idEvento); // lo rimuovo quando parte
                    logEsecuzione("scoring3", scoring3task.idEvento);
                    Thread current = new Thread(() -> {
                        try {
                            scoring3task.action.run();
                        } catch (Exception ignored) {
                        }
                    }, "Scoring3-Task");

                    scoring3Thread.set(current);
                    current.start();

                    // Checks every 200 ms. Once a SCORING2 job waits, the worker interrupts the
                    // SCORING3 thread and stops waiting for it, so that job may still be finishing
                    // while the SCORING2 job starts.
                    while (current.isAlive()) {
                        if (!scoring2Queue.isEmpty()) {
                            // The interrupted job is not requeued, and it stops only if its action
                            // reacts to the interrupt.
                            current.interrupt();
                            break;
                        }
                        Thread.sleep(200);
                    }

                    scoring3Thread.set(null);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void printStatoCorrente() {
        StringBuilder sb = new StringBuilder();
        sb.append("📋 STATO SCORING\n");

        Thread t = scoring3Thread.get();
        if (t != null && t.isAlive()) {
            sb.append("🟡 In esecuzione: scoring3\n");
        }

        sb.append("📥 In coda SCORING2 (eventi): ");
        // LinkedBlockingQueue iteration is weakly consistent, so this listing may miss concurrent
        // changes.
        scoring2Queue.forEach(task -> sb.append(task.idEvento).append(" "));
        sb.append("\n");

        sb.append("📥 In coda SCORING3 (eventi): ");
        scoring3Queue.forEach(task -> sb.append(task.idEvento).append(" "));
        sb.append("\n");

        DBAdapter.printDebug(sb.toString());
    }

    private static void logEsecuzione(String tipo, long idEvento) {
        DBAdapter.printDebug("▶️ Esecuzione " + tipo + " per evento ID " + idEvento + " @ " + System.currentTimeMillis());
    }
}
