/*
 * Checks Evento persistence against the live EVENTO table of the test database. The round-trip
 * test reads the table's columns from result-set metadata and maps each one, ignoring case, to the
 * bean field of the same name. A column without a matching field, or with an unhandled field type,
 * therefore fails the test. The search test replaces every EVENTO row with three known events,
 * then queries them by race code and by description.
 */
package it.quamezo.face;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.quamezo.TestDb;
import it.quamezo.util.Vectumerator;

import java.lang.reflect.Field;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The Evento bean through its own finders.
 */
class EventoTest {

	/**
	 * The where 1=0 query returns no rows but full metadata, giving the column names in table
	 * order.
	 */
	private static List<String> columns() throws Exception {
		List<String> cols = new ArrayList<String>();
		try (Statement st = TestDb.ap().getConnection().createStatement();
				ResultSet rs = st.executeQuery("select * from EVENTO where 1=0")) {
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++)
				cols.add(md.getColumnName(i));
		}
		return cols;
	}

	/**
	 * Matches ignoring case, and setAccessible lets the test read and write private fields; throws
	 * AssertionError when no field matches the column.
	 */
	private static Field field(String name) {
		for (Field f : Evento.class.getDeclaredFields())
			if (f.getName().equalsIgnoreCase(name)) {
				f.setAccessible(true);
				return f;
			}
		throw new AssertionError("no field for column " + name);
	}

	@Test
	void saveAndFindByPrimaryKeyKeepEveryField() throws Exception {
		Evento evento = new Evento(TestDb.ap());
		// n grows by one per column, so every field gets a distinct value: the first non-key
		// column becomes 2 as a long, 2.25 as a double or v2 as a String; dates get a day from 10
		// to 19 and timestamps a second from 10 to 49.
		int n = 1;
		for (String col : columns()) {
			// The key is left unset before save(), and the saved bean's id is then used to load
			// the row.
			if (col.equalsIgnoreCase("id_evento"))
				continue;
			Field f = field(col);
			Class<?> t = f.getType();
			n++;
			if (t == long.class)
				f.setLong(evento, n);
			else if (t == double.class)
				f.setDouble(evento, n + 0.25);
			else if (t == String.class)
				f.set(evento, "v" + n);
			else if (t == Date.class)
				f.set(evento, Date.valueOf("2026-05-" + (10 + n % 10)));
			else if (t == Timestamp.class)
				f.set(evento, Timestamp.valueOf("2026-05-01 10:00:" + (10 + n % 40)));
			else
				throw new AssertionError(col + " of type " + t);
		}
		assertTrue(evento.save().getStatus());
		Evento loaded = new Evento(TestDb.ap());
		loaded.findByPrimaryKey(evento.getId_evento());
		// The test expects DB state 1 after loading an existing row.
		assertEquals(1, loaded.getDBState());
		// The loop includes id_evento, so the loaded key must equal the saved one as well.
		for (String col : columns())
			assertEquals(field(col).get(evento), field(col).get(loaded), col);
	}

	@Test
	void findByCodeGaraAndFindByCRWithADescription() {
		// Empties EVENTO so that the count and order below see only these three rows.
		TestDb.exec("delete from EVENTO");
		String[] descrizioni = { "Maratona di Roma", "Trail del Lago", "Mezza maratona di Milano" };
		for (int i = 0; i < descrizioni.length; i++) {
			Evento e = new Evento(TestDb.ap());
			e.setDescrizioneEvento(descrizioni[i]);
			e.setCodeGara(500 + i);
			e.setDataEvento(Date.valueOf("2026-0" + (i + 1) + "-15"));
			assertTrue(e.save().getStatus());
		}
		Evento e = new Evento(TestDb.ap());
		e.findByCodeGara(501);
		assertEquals("Trail del Lago", e.getDescrizioneEvento());

		EventoCR cr = new EventoCR(TestDb.ap());
		cr.setDescrizione("maratona");
		// maratona must match two of the three descriptions regardless of case, with the third
		// inserted event expected first.
		Vectumerator<Evento> vec = e.findByCR(cr, 0, 0);
		assertEquals(2, vec.getTotNumberOfRecords());
		assertEquals("Mezza maratona di Milano", vec.nextElement().getDescrizioneEvento());
		assertEquals("Maratona di Roma", vec.nextElement().getDescrizioneEvento());
	}
}
