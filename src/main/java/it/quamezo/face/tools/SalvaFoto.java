/*
 * Prompts for host, database, user and password and builds the connection parameters. It then
 * loads the Foto rows that findByCR returns for a FotoCR whose id_evento is set to 16, and calls
 * save on each one. It prints a dot every ten rows and the running count every hundred. Exceptions
 * stop the loop and are printed. The same string-to-Time helper is included.
 */
package it.quamezo.face.tools;

import it.quamezo.db.ApplParm;
import it.quamezo.db.ApplParmFull;
import it.quamezo.face.Foto;
import it.quamezo.face.FotoCR;
import it.quamezo.util.DbConsole;
import it.quamezo.util.Vectumerator;

import java.sql.Time;
import java.util.StringTokenizer;

public class SalvaFoto extends DbConsole {

	public static void main(String[] args) {
		SalvaFoto bean = new SalvaFoto();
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
		// An empty answer keeps the default host; the database prompt below works the same way.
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
			Foto bean = new Foto(apTarget);
			System.out.println("ciclo Foto");
			FotoCR CR=new FotoCR();
			// This is the only field set on the criteria before the query, so changing this
			// literal changes which rows are re-saved.
			CR.setId_evento(16L);
			Vectumerator vec = bean.findByCR(CR,0, 0);
			// The total is printed once, before any row is processed.
			System.out.println("Tot Record: " + vec.getTotNumberOfRecords());
			while (vec.hasMoreElements()) {
				Foto row = (Foto) vec.nextElement();
				row.save();	
				i++;
				// With se1=10 and se2=100, row 100 gets both a dot and the line "100".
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
			// Four bare digits become hh:mm, e.g. "0745" becomes "07:45".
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
				// Worked: "07:45" gives (7-1)*3600000 + 45*60000 = 21600000 + 2700000 = 24300000
				// ms, with sec 0 because only two tokens exist.
				return new Time((hour - 1) * 3600000 + min * 60000 + sec
						* 1000);
			} else if (theTime.matches("[0-9]{1,2}+:[0-9]{1,2}+:[0-9]{1,2}+")) {
				// hh:mm:ss
				StringTokenizer st = new StringTokenizer(theTime, ":");
				// Three-part input like "07:45:10" reaches this branch and adds 10*1000 ms.
				int hour = Integer.parseInt(st.nextToken());
				int min = Integer.parseInt(st.nextToken());
				int sec = st.hasMoreElements() ? Integer.parseInt(st

				.nextToken())
						: 0;
				return new Time((hour - 1) * 3600000 + min * 60000 + sec
						* 1000);
			}
		} catch (Exception e) {
			// Any parse error returns null, the same as a string matching neither pattern.
			return null;
		}

		return null;
	}
}
