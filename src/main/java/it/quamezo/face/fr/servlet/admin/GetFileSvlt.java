/*
 * Streams a face image file to the response. Every command falls through to chiamaJsp, which takes
 * the file name from a Face record found by labelMd5 or by id_face. It reads the whole file into
 * memory and writes it with a content type chosen from the end of the name.
 */
package it.quamezo.face.fr.servlet.admin;

import it.quamezo.db.DBAdapter;
import it.quamezo.face.fr.Face;
import it.quamezo.servlet.AcStndSvlt;

import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetFileSvlt extends AcStndSvlt {
	
	private static final long serialVersionUID = -3037980260742696647L;

	protected String getLoginPage(HttpServletRequest req, HttpServletResponse res) {
		return "/documentoCR.jsp";
	}
	/**
	 * Returns true for every request, so no profile check stops the download.
	 */
	protected boolean checkLoginProfile(HttpServletRequest req) {
    	boolean result=true;
    	return result;
	}
	protected void otherCommands(HttpServletRequest req, HttpServletResponse res) {
		chiamaJsp(req,res);
	}
	protected void mostraDettaglio(HttpServletRequest req, HttpServletResponse res) {
	}
	protected void search(HttpServletRequest req, HttpServletResponse res) {
	}
	protected void accessiSql(HttpServletRequest req, HttpServletResponse res) {
	}
	protected void chiamaJsp(HttpServletRequest req, HttpServletResponse res) {
		String fileName="";
		try {
			
            long l_id_face=this.getRequestLongParameter(req, "id_face");
            
            String l_labelMd5=getRequestParameter(req,"labelMd5");
            // labelMd5 wins when both parameters are sent, and id_face is used only if it is
            // positive. A record counts only when getDBState() is 1.
            if (!l_labelMd5.isEmpty()) {
            	Face ff=new Face(getApFull());
				ff.findByMd5(l_labelMd5);
				if (ff.getDBState()==1) fileName=ff.getFullFileName();
			}else if (l_id_face> 0) {
				Face ff=new Face(getApFull());
				ff.findByPrimaryKey(l_id_face);
				if (ff.getDBState()==1) fileName=ff.getFullFileName();
			}
			// When no record was found, fileName stays empty, the File does not exist and nothing
			// is written.
			File theFile= new File(fileName);
			if (theFile.exists()) {
				// Names ending in "gif", in any case, are sent as image/gif, and every other
				// existing file as image/jpg. The buffered size sets Content-Length before
				// writing.
				if (fileName.toLowerCase().endsWith("gif")) {
					System.out.println("Getfile www gifs-->>>>");
					res.setContentType("image/gif");
			        ByteArrayOutputStream ba=DBAdapter.getByteArrayFromFile(fileName);
					res.setContentLength(ba.size());
					try	{
						ServletOutputStream out=res.getOutputStream();
			        	ba.writeTo(out);
			    	  	out.flush();
			    	  } catch (Exception e) {
			    		 handleDebug(e,0);
			    	  }
				}else {
					theFile= new File(fileName);
					if (theFile.exists()) {
						res.setContentType("image/jpg");
			            ByteArrayOutputStream ba=DBAdapter.getByteArrayFromFile(fileName);
						res.setContentLength(ba.size());
						try	{
				               ServletOutputStream out =res.getOutputStream();
				               ba.writeTo(out);
				               out.flush();
			    	  }
			      	catch (Exception e)
			      	{
			    	  	 handleDebug(e,0);

			      	}
					}
					
				}
			}
  		}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
}
