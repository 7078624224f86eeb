/*
 * Prompts for a host and a database name, keeping the shown default when the answer is empty, asks
 * for user and password, and builds the connection parameters. It then walks every FotoFace row
 * returned by findAllNoMd5 and saves only the rows whose md5 is empty. Progress goes to standard
 * output, printed against the total the result reports before iteration: a dot every ten rows, and
 * every hundred rows a count line with the timer's estimate. Any exception ends the loop and is
 * only printed. The string-to-Time helper stands apart from this flow.
 */
package it.quamezo.face.test;

import it.quamezo.db.ApplParm;
import it.quamezo.db.ApplParmFull;
import it.quamezo.face.FotoFace;
import it.quamezo.face.FotoFaceCR;
import it.quamezo.util.DbConsole;
import it.quamezo.util.Timer;
import it.quamezo.util.Vectumerator;

import java.sql.Time;
import java.util.StringTokenizer;

public class SalvaImgFace extends DbConsole {

	public static void main(String[] args) {
		SalvaImgFace bean = new SalvaImgFace();
		bean.doImport();
		
		System.exit(0);
	}
	
	public void doImport() {
		String db = "face";
		int i = 0;
		int se1=10;
		int se2=100;
		String hostname = "localhost:3308";
		String temp = getCi().readLine("Hostname (" + hostname + "):");
		if (!temp.isEmpty())
			hostname = temp;
		temp = getCi().readLine("Database name (" + db + "):");
		if (!temp.isEmpty())
			db = temp;
		System.out.println("Db: " + db);
		ApplParmFull apTarget = new ApplParmFull(
				new ApplParm(17, "//" + hostname + "/" + db, db, ask("User", "root"),
						ask("Password", "root"),
						1, 10, 300));
		apTarget.setDebug(false);
		long totNumberOfRecords=0;
		StringBuffer msg = new StringBuffer();
		Timer timer;
		try {
			timer = new Timer();
			// The timer starts before the query, so each estimate also counts the time spent
			// fetching rows.
			timer.start();
			FotoFace ff=new FotoFace(apTarget);
			new FotoFaceCR();
			
			System.out.println("ciclo foto face");
			int page=1;
			Vectumerator vec = ff.findAllNoMd5(0,0);

			if (page == 1) {
				// The total is read once, before iterating, and is the denominator passed to
				// getEta on every progress line.
				totNumberOfRecords = vec.getTotNumberOfRecords();
				System.out.println("Tot Record: " + totNumberOfRecords);
			}
			page++;
			while (vec.hasMoreElements()) {
				FotoFace row = (FotoFace) vec.nextElement();
				//salva solo le righe senza md5
				if (row.getMd5().isEmpty())
					row.save();	
				// The counter advances for every row, saved or not, so progress follows rows read
				// rather than rows written.
				i++;
				// With se1=10 and se2=100, row 100 prints a dot and also the line "100 / total
				// eta". Setting either value to 0 turns that output off.
				if (se1 > 0 && i % se1 == 0)
					System.out.print(".");
				if (se2 > 0 && i % se2 == 0)
					System.out.println(i+" / "+totNumberOfRecords + "  "+timer.getEta(totNumberOfRecords, i));
			}
			
			System.out.println("fine ciclo \n" + msg.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected Time getTimeFromString(String theTime) {
		try {
			// Four bare digits are turned into hh:mm before the pattern checks, e.g. "0930"
			// becomes "09:30".
			if (theTime.matches("[0-9][0-9][0-9][0-9]"))
				theTime = theTime.substring(0, 2) + ":"
						+ theTime.substring(2, 4);

			if (theTime.matches("[0-9]{1,2}+:[0-9]{1,2}+")) {
				// hh:mm
				StringTokenizer st = new StringTokenizer(theTime, ":");
				int hour = Integer.parseInt(st.nextToken());
				int min = Integer.parseInt(st.nextToken());
				int sec = st.hasMoreElements() ? Integer.parseInt(st
						.nextToken()) : 0;
				// Only two tokens exist in this branch, so sec is 0. Worked: "09:30" gives
				// (9-1)*3600000 + 30*60000 = 28800000 + 1800000 = 30600000 ms.
				return new Time((hour - 1) * 3600000 + min * 60000 + sec
						* 1000);
			} else if (theTime.matches("[0-9]{1,2}+:[0-9]{1,2}+:[0-9]{1,2}+")) {
				// hh:mm:ss
				StringTokenizer st = new StringTokenizer(theTime, ":");
				// Input such as "09:30:15" fails the two-part pattern because matches needs the
				// whole string, so it reaches this branch with sec 15.
				int hour = Integer.parseInt(st.nextToken());
				int min = Integer.parseInt(st.nextToken());
				int sec = st.hasMoreElements() ? Integer.parseInt(st

				.nextToken())
						: 0;
				return new Time((hour - 1) * 3600000 + min * 60000 + sec
						* 1000);
			}
		} catch (Exception e) {
			// A number that fails to parse gives null, the same result as input matching neither
			// pattern.
			return null;
		}

		return null;
	}
}
