/*
 * Runs the same prompts and builds the same connection parameters, then re-saves every FotoFace
 * row selected by a fresh FotoFaceCR. Rows are read twenty per page through findByCR, starting at
 * page 1, until a page comes back empty. Each row is saved unconditionally. Progress prints a dot
 * every ten rows and, every hundred rows, a count against the reported total. Exceptions end the
 * run and are printed. The same string-to-Time helper is included.
 */
package it.quamezo.face.test;

import it.quamezo.db.ApplParm;
import it.quamezo.db.ApplParmFull;
import it.quamezo.face.FotoFace;
import it.quamezo.face.FotoFaceCR;
import it.quamezo.util.DbConsole;
import it.quamezo.util.Vectumerator;

import java.sql.Time;
import java.util.StringTokenizer;

public class SalvaImgFaceOld extends DbConsole {

	public static void main(String[] args) {
		SalvaImgFaceOld bean = new SalvaImgFaceOld();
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
		StringBuffer msg = new StringBuffer();
		try {
			FotoFace ff=new FotoFace(apTarget);
			FotoFaceCR CR=new FotoFaceCR();
			
			System.out.println("ciclo foto face");
			int page=1;
			Vectumerator vec;
			// legge a pagine finché non restano record
			while ((vec = ff.findByCR(CR,page, 20)).hasMoreElements()) {
				// The total is printed only for the first page, not repeated for later ones.
				if (page == 1)
					System.out.println("Tot Record: " + vec.getTotNumberOfRecords());
				// The page number is bumped before the inner loop, so the next findByCR call asks
				// for the following page.
				page++;
				while (vec.hasMoreElements()) {
					FotoFace row = (FotoFace) vec.nextElement();
					row.save();	
					// The counter runs across all pages, so progress continues over page
					// boundaries. For example, the sixth page of twenty starts at i=100 and prints
					// a count line on its first row.
					i++;
					if (se1 > 0 && i % se1 == 0)
						System.out.print(".");
					if (se2 > 0 && i % se2 == 0)
						System.out.println(i+" / "+vec.getTotNumberOfRecords());
				}
			}
			
			System.out.println("fine ciclo \n" + msg.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected Time getTimeFromString(String theTime) {
		try {
			// Four bare digits become hh:mm, e.g. "1230" becomes "12:30".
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
				// Worked: "12:30" gives hour 12, min 30 and sec 0, so (12-1)*3600000 + 30*60000 =
				// 41400000 ms.
				return new Time((hour - 1) * 3600000 + min * 60000 + sec
						* 1000);
			} else if (theTime.matches("[0-9]{1,2}+:[0-9]{1,2}+:[0-9]{1,2}+")) {
				// hh:mm:ss
				StringTokenizer st = new StringTokenizer(theTime, ":");
				int hour = Integer.parseInt(st.nextToken());
				int min = Integer.parseInt(st.nextToken());
				int sec = st.hasMoreElements() ? Integer.parseInt(st

				.nextToken())
						: 0;
				return new Time((hour - 1) * 3600000 + min * 60000 + sec
						* 1000);
			}
		} catch (Exception e) {
			// A parse failure gives null, just like unmatched input.
			return null;
		}

		return null;
	}
}
