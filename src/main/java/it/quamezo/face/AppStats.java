/*
 * Process-wide static store of runtime statistics: scoring speed and ETA text, hardware sizing,
 * query concurrency, and semaphore and thread-pool counters. Values are written either one at a
 * time through the setters or in bulk by updateFromPoolAndSemaphore, and any thread reads them
 * back through the matching getters. Every field is volatile, so each read sees the latest write
 * to that one field. There is no lock, though, so reading several fields in a row can mix values
 * taken from different updates.
 */
package it.quamezo.face;

import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;

public class AppStats {

	public static volatile double scoring1CurrentTargetVelox;
	public static volatile double scoring7CurrentTargetVelox;
	/**
	 * The ETA is kept as ready-made text and stays null until a setter assigns it.
	 */
	public static volatile String scoring1ETA;
	public static volatile String scoring7ETA;
	
    /* Sistema */
    public static volatile int numberOfCores;
    public static volatile int numCudaDevices;
    public static volatile int threadsPerCudaProcessor;
    public static volatile int maxNumberOfThreads;

    /* Concorrenza query */
    public static volatile int currentNumQueryCallable;
    public static volatile int currentThreadCount;

    /* Semaforo */
    public static volatile int semaphoreAvailablePermits;
    public static volatile int semaphoreQueueLength;

    /* Pool */
    public static volatile int  poolActiveThreads;
    public static volatile long poolTotalTasks;
    public static volatile long poolCompletedTasks;
    public static volatile int  poolQueuedTasks;
    
    
	/**
	 * Copies a snapshot of the executor's and the semaphore's counters into the static fields. A
	 * null argument leaves its own group of fields untouched, so passing only the pool refreshes
	 * the pool figures and keeps the last semaphore values.
	 */
	public static void updateFromPoolAndSemaphore(ThreadPoolExecutor pool, Semaphore sem) {
		if (pool != null) {
			poolActiveThreads = pool.getActiveCount();
			// This count and the completed count below only grow over the executor's lifetime, so
			// their difference gives the tasks not yet finished, e.g. 120 - 100 = 20 running or
			// queued.
			poolTotalTasks = pool.getTaskCount(); // cumulativo
			poolCompletedTasks = pool.getCompletedTaskCount(); // cumulativo
			// Only counts tasks waiting in the work queue; tasks already being run are reflected
			// in poolActiveThreads instead.
			poolQueuedTasks = pool.getQueue().size(); // task in coda
		}
		if (sem != null) {
			// Permits still free at the moment of reading; together with the queue length below it
			// shows how many callers are blocked waiting to acquire.
			semaphoreAvailablePermits = sem.availablePermits();
			semaphoreQueueLength = sem.getQueueLength();
		}
	}


	public static double getScoring1CurrentTargetVelox() {
		return scoring1CurrentTargetVelox;
	}


	public static void setScoring1CurrentTargetVelox(double scoring1CurrentTargetVelox) {
		AppStats.scoring1CurrentTargetVelox = scoring1CurrentTargetVelox;
	}


	public static double getScoring7CurrentTargetVelox() {
		return scoring7CurrentTargetVelox;
	}


	public static void setScoring7CurrentTargetVelox(double scoring7CurrentTargetVelox) {
		AppStats.scoring7CurrentTargetVelox = scoring7CurrentTargetVelox;
	}


	public static int getNumberOfCores() {
		return numberOfCores;
	}


	public static void setNumberOfCores(int numberOfCores) {
		AppStats.numberOfCores = numberOfCores;
	}


	public static int getNumCudaDevices() {
		return numCudaDevices;
	}


	public static void setNumCudaDevices(int numCudaDevices) {
		AppStats.numCudaDevices = numCudaDevices;
	}


	public static int getThreadsPerCudaProcessor() {
		return threadsPerCudaProcessor;
	}


	public static void setThreadsPerCudaProcessor(int threadsPerCudaProcessor) {
		AppStats.threadsPerCudaProcessor = threadsPerCudaProcessor;
	}


	public static int getMaxNumberOfThreads() {
		return maxNumberOfThreads;
	}


	public static void setMaxNumberOfThreads(int maxNumberOfThreads) {
		AppStats.maxNumberOfThreads = maxNumberOfThreads;
	}


	public static int getCurrentNumQueryCallable() {
		return currentNumQueryCallable;
	}


	public static void setCurrentNumQueryCallable(int currentNumQueryCallable) {
		AppStats.currentNumQueryCallable = currentNumQueryCallable;
	}


	public static int getCurrentThreadCount() {
		return currentThreadCount;
	}


	public static void setCurrentThreadCount(int currentThreadCount) {
		AppStats.currentThreadCount = currentThreadCount;
	}


	public static int getSemaphoreAvailablePermits() {
		return semaphoreAvailablePermits;
	}


	public static void setSemaphoreAvailablePermits(int semaphoreAvailablePermits) {
		AppStats.semaphoreAvailablePermits = semaphoreAvailablePermits;
	}


	public static int getSemaphoreQueueLength() {
		return semaphoreQueueLength;
	}


	public static void setSemaphoreQueueLength(int semaphoreQueueLength) {
		AppStats.semaphoreQueueLength = semaphoreQueueLength;
	}


	public static int getPoolActiveThreads() {
		return poolActiveThreads;
	}


	public static void setPoolActiveThreads(int poolActiveThreads) {
		AppStats.poolActiveThreads = poolActiveThreads;
	}


	public static long getPoolTotalTasks() {
		return poolTotalTasks;
	}


	public static void setPoolTotalTasks(long poolTotalTasks) {
		AppStats.poolTotalTasks = poolTotalTasks;
	}


	public static long getPoolCompletedTasks() {
		return poolCompletedTasks;
	}


	public static void setPoolCompletedTasks(long poolCompletedTasks) {
		AppStats.poolCompletedTasks = poolCompletedTasks;
	}


	public static int getPoolQueuedTasks() {
		return poolQueuedTasks;
	}


	public static void setPoolQueuedTasks(int poolQueuedTasks) {
		AppStats.poolQueuedTasks = poolQueuedTasks;
	}


	public static String getScoring1ETA() {
		return scoring1ETA;
	}


	public static void setScoring1ETA(String scoring1eta) {
		scoring1ETA = scoring1eta;
	}


	public static String getScoring7ETA() {
		return scoring7ETA;
	}


	public static void setScoring7ETA(String scoring7eta) {
		scoring7ETA = scoring7eta;
	}

}
