/*
 * Console program that asks for host, database, user and password, showing defaults, connects
 * through ApplParmFull and loads one FotoRequest by a fixed primary key. It prints the length and
 * text of getJson, then the lengths after DBAdapter.compressText and decompressText plus the
 * round-tripped text, and finally saves the row. getTimeFromString is a separate helper that turns
 * short time strings into java.sql.Time.
 */
package it.quamezo.face.fr;

import it.quamezo.db.ApplParm;
import it.quamezo.db.ApplParmFull;
import it.quamezo.db.DBAdapter;
import it.quamezo.util.DbConsole;

import java.sql.Time;
import java.util.StringTokenizer;

public class Test extends DbConsole{


public static void main( String[] args ){
	Test bean = new Test();
	bean.doImport();
	System.exit(0);
}

public void doImport() {

	String db="fr";
	int i=0;
	int se1=10;
	int se2=100;

	String hostname="localhost:3308";

	String temp=getCi().readLine("Hostname ("+hostname+"):");
	// An empty answer keeps the default shown in the prompt.
	if(!temp.isEmpty()) hostname=temp;
	temp=getCi().readLine("Database name ("+db+"):");
	if(!temp.isEmpty()) db=temp;
	System.out.println("Db: "+db);

	ApplParmFull apTarget = new ApplParmFull(new ApplParm(3,"//"+hostname+"/"+db,ask("User", "root"), ask("Password", "root"),1,10,300));
			apTarget.setDebug(false);

			StringBuffer eff = new StringBuffer();
			try {
				FotoRequest bean = new FotoRequest(apTarget);
				bean.findByPrimaryKey(28402);

				// getJson returns "" unless the stored text has face annotations, so the lengths
				// printed can be 0.
				String json = bean.getJson();
			System.out.println(json.length());
			System.out.println(json);
			String jc = DBAdapter.compressText(json);
			System.out.println(jc.length());
			String ja = DBAdapter.decompressText(jc);
			System.out.println(ja.length());
			System.out.println(ja);

				bean.save();

			} catch (Exception e) {
				e.printStackTrace();
			}

}

// Accepts "HHMM", "H:M" or "H:M:S"; returns null on any other input
protected Time getTimeFromString(String theTime) {
	try {
		// For example, "0930" becomes "09:30" and then takes the two-part branch below.
		if(theTime.matches("[0-9][0-9][0-9][0-9]")) theTime=theTime.substring(0,2)+":"+theTime.substring(2,4);
		if(theTime.matches("[0-9]{1,2}+:[0-9]{1,2}+")) {
			StringTokenizer st = new StringTokenizer(theTime, ":");
			int hour = Integer.parseInt(st.nextToken());
			int min = Integer.parseInt(st.nextToken());
			int sec = st.hasMoreElements()?Integer.parseInt(st.nextToken()):0;
			// For example, "09:30" gives (9-1)*3600000 + 30*60000 = 30600000 milliseconds, with
			// seconds 0 because the pattern admits only two parts here.
			return new Time((hour-1)*3600000+min*60000+sec*1000);
		}
		if(!theTime.matches("[0-9]{1,2}+:[0-9]{1,2}+:[0-9]{1,2}+")) return null;
		StringTokenizer st = new StringTokenizer(theTime, ":");
		int hour = Integer.parseInt(st.nextToken());
		int min = Integer.parseInt(st.nextToken());
		int sec = st.hasMoreElements()?Integer.parseInt(st.nextToken()):0;
		return new Time((hour-1)*3600000+min*60000+sec*1000);
	} catch (Exception e) {
		return null;
	}
}

}
