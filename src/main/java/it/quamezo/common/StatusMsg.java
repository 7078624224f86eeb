/*
 * Writes progress messages for background jobs to STATUS_MSG. updateMsgByTag upserts one row per
 * tag, stamped with the current time; the delete methods remove one row or all rows. Every
 * statement goes through execute, which does nothing without a context and reports SQL errors on
 * stderr instead of throwing.
 */
package it.quamezo.common;

import it.quamezo.db.ApplParmFull;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Messaggi di avanzamento dei lavori in background (tabella STATUS_MSG), uno per tag.
 */
public class StatusMsg {

	private StatusMsg() {
	}

	public static void updateMsgByTag(ApplParmFull ap, String tag, String msg) {
		// The "on duplicate key update" form is MySQL/MariaDB syntax and depends on a unique key
		// on tag; a repeated tag overwrites msg and tsUpdate.
		execute(ap, "insert into STATUS_MSG (tag, msg, tsUpdate) values (?,?,?) on duplicate key update msg=values(msg), tsUpdate=values(tsUpdate)",
				tag, msg);
	}

	public static void deleteMsgByTag(ApplParmFull ap, String tag) {
		execute(ap, "delete from STATUS_MSG where tag=?", tag);
	}

	public static void deleteAllMsg(ApplParmFull ap) {
		execute(ap, "delete from STATUS_MSG");
	}

	private static void execute(ApplParmFull ap, String sql, String... values) {
		if (ap == null)
			return;
		try {
			Connection conn = ap.getConnection();
			try (PreparedStatement ps = conn.prepareStatement(sql)) {
				for (int i = 0; i < values.length; i++)
					ps.setString(i + 1, values[i]);
				// Only the upsert passes two values and has a third placeholder, so the timestamp
				// is bound only in that case.
				if (values.length == 2)
					ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
				ps.executeUpdate();
			}
		} catch (SQLException e) {
			ap.removeConnection();
			System.err.println("StatusMsg: " + e);
		}
	}
}
