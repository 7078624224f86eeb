package it.quamezo.util;

import java.sql.Timestamp;

/**
 * Cronometro: start(), stop() e la durata (fino a stop, o fino ad ora se
 * ancora in corso); getEta stima il tempo rimanente.
 */
public class Timer {
	private long tStart = 0;
	private long tStop = 0;

	public Timer() {
	}

	/** Avvia (o riavvia) il cronometro. */
	public void start() {
		tStart = System.currentTimeMillis();
		// Clearing tStop lets a restarted timer run again instead of reporting the old stop time.
		tStop = 0;
	}

	public void stop() {
		tStop = System.currentTimeMillis();
	}

	public boolean isStarted() {
		return tStart > 0;
	}

	/** Millisecondi trascorsi dallo start (0 se mai avviato). */
	public long getDurataMilliSec() {
		// A tStart of 0 marks a timer that was never started.
		if (tStart == 0)
			return 0;
		return (tStop > 0 ? tStop : System.currentTimeMillis()) - tStart;
	}

	public long getDurataSecLong() {
		return getDurataMilliSec() / 1000;
	}

	/** Durata come h:mm:ss.mmm */
	public String getDurata() {
		long ms = getDurataMilliSec();
		// Example: 3723456 ms gives "1:02:03.456".
		return formatHms(ms) + String.format(".%03d", ms % 1000);
	}

	/** Durata come h:mm */
	public String getDurataHourMin() {
		long min = getDurataMilliSec() / 60000;
		// Hours are not wrapped: 1500 minutes gives "25:00".
		return String.format("%d:%02d", min / 60, min % 60);
	}

	/**
	 * Tempo rimanente stimato ("ETA h:mm:ss") dopo done elementi su total, in
	 * proporzione al tempo trascorso; "ETA n.d." finche' done non e' positivo.
	 */
	public String getEta(long total, long done) {
		if (done <= 0 || total <= 0)
			return "ETA n.d.";
		// Double arithmetic keeps elapsed time × remaining items from overflowing a long. Example:
		// 60000 ms for 20 of 100 gives 240000 ms, shown as "ETA 0:04:00".
		long remaining = total <= done ? 0 : (long) ((double) getDurataMilliSec() * (total - done) / done);
		return "ETA " + formatHms(remaining);
	}

	public Timestamp getTStart() {
		return tStart == 0 ? null : new Timestamp(tStart);
	}

	public Timestamp getTStop() {
		return tStop == 0 ? null : new Timestamp(tStop);
	}

	private static String formatHms(long ms) {
		long s = ms / 1000;
		return String.format("%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
	}
}
