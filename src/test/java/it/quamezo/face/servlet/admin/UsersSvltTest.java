/*
 * Checks over HTTP that a wrong password is refused at login, and that a user can be created,
 * searched and deleted on the users admin page, verifying the save through the Users class against
 * the test database.
 */
package it.quamezo.face.servlet.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.quamezo.TestDb;
import it.quamezo.TestServer;
import it.quamezo.face.Users;

import org.junit.jupiter.api.Test;

/**
 * The users admin through the servlet's dispatch, logged in as the administrator.
 */
class UsersSvltTest {

	@Test
	void aWrongPasswordIsRefusedAtLogin() throws Exception {
		TestServer web = new TestServer();
		String page = web.post("/login.abl", "cmd=login&login=admin&password=sbagliata");
		assertTrue(page.contains("Login o password non validi"));
		// After the refused login the admin page still shows the login form's password field.
		assertTrue(web.get("/admin/config/Users.abl?cmd=search").contains("name=\"password\""));
	}

	@Test
	void searchSaveAndDeleteAUser() throws Exception {
		// Keeps only user 1, so the search below finds exactly one Bianchi.
		TestDb.exec("delete from USERS where id_users>1");
		TestServer web = new TestServer();
		web.post("/login.abl", "cmd=login&login=admin&password=admin");

		String page = web.post("/admin/config/Users.abl",
				"cmd=sqlActions&id=0&login=lbianchi&password=pw&nome=Luca&cognome=Bianchi&flgValido=S");
		assertTrue(page.contains("Record salvato"));
		Users u = new Users(TestDb.ap());
		u.findLogonUtente("lbianchi", "pw", "127.0.0.1");
		// The saved login and password must log on; the id loaded here is then used for the
		// delete.
		assertEquals(1, u.getDBState());

		page = web.get("/admin/config/Users.abl?cmd=search&searchTxt=bianchi");
		assertTrue(page.contains("Utenti trovati: 1"));
		assertTrue(page.contains(">lbianchi</a>"));
		assertFalse(page.contains(">admin</a>"));

		web.get("/admin/config/Users.abl?cmd=sqlActions&act=del&id=" + u.getId_users());
		assertTrue(web.get("/admin/config/Users.abl?cmd=search&searchTxt=bianchi").contains("Utenti trovati: 0"));
	}
}
