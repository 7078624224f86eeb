/*
 * Prompts for connection details and builds the parameters, this time passing 3 as the first
 * ApplParm argument where the other loaders here pass 17. It loads every FotoFace row through
 * findAll, sets each row's label to 0 and saves it. It prints a dot every ten rows and the count
 * every hundred. Exceptions end the run and are printed. The same string-to-Time helper is
 * included.
 */
package it.quamezo.face.tools;

import it.quamezo.db.ApplParm;
import it.quamezo.db.ApplParmFull;
import it.quamezo.face.FotoFace;
import it.quamezo.util.DbConsole;
import it.quamezo.util.Vectumerator;

import java.sql.Time;
import java.util.StringTokenizer;

public class SalvaFotoFace extends DbConsole {

	public static void main(String[] args) {
		SalvaFotoFace bean = new SalvaFotoFace();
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
				new ApplParm(3, "//" + hostname + "/" + db, db, ask("User", "root"),
						ask("Password", "root"),
						1, 10, 300));
		apTarget.setDebug(false);
		StringBuffer msg = new StringBuffer();
		try {
			FotoFace bean = new FotoFace(apTarget);
			System.out.println("ciclo fotoface");
			Vectumerator vec = bean.findAll();
			// The total is printed once, before iteration starts.
			System.out.println("Tot Record: " + vec.getTotNumberOfRecords());
			while (vec.hasMoreElements()) {
				FotoFace row = (FotoFace) vec.nextElement();
				// Every row gets label 0 before it is saved, whatever value it held before.
				row.setLabel(0L);
				row.save();	
				i++;
				// With se1=10 and se2=100, row 100 prints a dot and then "100" on its own line.
				if (se1 > 0 && i % se1 == 0)
					System.out.print(".");
				if (se2 > 0 && i % se2 == 0)
					System.out.println(i);
			}
			
			System.out.println("fine ciclo \n" + msg.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected Time getTimeFromString(String theTime) {
		try {
			// Four bare digits become hh:mm, e.g. "1805" becomes "18:05".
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
				// Worked: "18:05" gives (18-1)*3600000 + 5*60000 = 61200000 + 300000 = 61500000
				// ms, with sec 0.
				return new Time((hour - 1) * 3600000 + min * 60000 + sec
						* 1000);
			} else if (theTime.matches("[0-9]{1,2}+:[0-9]{1,2}+:[0-9]{1,2}+")) {
				// hh:mm:ss
				StringTokenizer st = new StringTokenizer(theTime, ":");
				// Input like "18:05:30" fails the two-part pattern and is parsed here with sec 30.
				int hour = Integer.parseInt(st.nextToken());
				int min = Integer.parseInt(st.nextToken());
				int sec = st.hasMoreElements() ? Integer.parseInt(st

				.nextToken())
						: 0;
				return new Time((hour - 1) * 3600000 + min * 60000 + sec
						* 1000);
			}
		} catch (Exception e) {
			// Parse errors give null, the same as input matching neither pattern.
			return null;
		}

		return null;
	}
}
