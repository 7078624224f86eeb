package it.quamezo.face.api.opencv;

/**
 * Catches uncaught exceptions on the threads it is installed on and only logs them to stderr, so
 * the thread ends without the error reaching the caller.
 */
public class JniExceptionHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Gestione personalizzata delle eccezioni non gestite nei thread JNI
        System.err.println("Errore JNI non intercettato nel thread " + thread + ": " + ex);
    }
}
