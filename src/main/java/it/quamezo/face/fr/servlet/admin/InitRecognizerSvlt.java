/*
 * Preloads recognizer models when the application starts: loadOnStartup makes the container call
 * init at deployment. init passes a newly built FaceRecognizerCR, with nothing set from any
 * request, to startCaricaModelli with false, the flag the _precaricaModelli action also uses.
 * Requests sent to this servlet do nothing.
 */
package it.quamezo.face.fr.servlet.admin;

import it.quamezo.db.ApplParmFull;
import it.quamezo.face.fr.FaceRecognizer;
import it.quamezo.face.fr.FaceRecognizerCR;
import it.quamezo.servlet.AcServlet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(loadOnStartup=1)
public class InitRecognizerSvlt extends AcServlet {
	private static final long serialVersionUID = -4052399191302059215L;

	protected void processRequest(HttpServletRequest request, HttpServletResponse response) {
    }
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        ApplParmFull apFull= this.getApFullSc(config);
        System.out.println("InitRecognizerSvlt ");
        FaceRecognizer bean=new FaceRecognizer(apFull);
        FaceRecognizerCR CR=new FaceRecognizerCR(apFull);
        bean.startCaricaModelli(CR, false);
        System.out.println("InitRecognizerSvlt  ... thread lanciato...");
    }
}
