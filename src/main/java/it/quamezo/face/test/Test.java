/*
 * Provides static helpers for files and JSON that are run by hand; main runs only testJson. unzip
 * extracts a zip archive into a target directory and uses isInside to reject any entry whose
 * canonical path falls outside it. zipDir packs a directory tree into a zip file, naming each
 * entry relative to the tree's root. Both report failure by printing the stack trace and returning
 * false instead of throwing. testJson parses a fixed JSON literal with Gson and prints four typed
 * fields.
 */
package it.quamezo.face.test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Deque;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Test {

	public static void main(String[] args) {
		Test.testJson();
	}
	
	public static boolean unzip(String zipFileName, String location) {
		boolean ok=true;
		int BUFFERSIZE = 1024;
		// The trailing slash lets entry names be appended directly, e.g. "out" plus "a/b.txt"
		// becomes "out/a/b.txt".
		if (!location.endsWith("/"))
			location += "/";
		try {
			FileInputStream fin = new FileInputStream(zipFileName);
			ZipInputStream zin = new ZipInputStream(fin);
			ZipEntry ze = null;
			File baseDir = new File(location);
			
			while ((ze = zin.getNextEntry()) != null) {
				String file2Unzip = location + ze.getName();
				// An entry such as "../x.txt" resolves outside baseDir. The IOException thrown
				// here is caught below, so the method returns false and leaves any files already
				// extracted in place.
				if (!isInside(baseDir, new File(file2Unzip))) {
					zin.close();
					throw new IOException("Zip entry outside target dir: " + ze.getName());
				}
				if (ze.isDirectory()) {
					File f = new File(file2Unzip);
					if (!f.isDirectory())
						f.mkdirs();
				} else {
					String dir = file2Unzip;
					// Cuts the file name off to get its parent, e.g. "out/a/b.txt" becomes
					// "out/a". The parent is created here because an archive need not list a
					// folder before the files inside it.
					dir = dir.substring(0, dir.lastIndexOf("/"));
					File dirFile = new File(dir);
					if (!dirFile.exists())
						dirFile.mkdirs();
					FileOutputStream fout = new FileOutputStream(file2Unzip);
					// Reading stops when read returns -1 at the end of the current entry. The
					// buffered wrapper is not closed, because closing it would close zin and end
					// the walk over the remaining entries.
					BufferedInputStream in = new BufferedInputStream(zin);
					BufferedOutputStream out = new BufferedOutputStream(fout);
					byte data[] = new byte[BUFFERSIZE];
					int n;
					while ((n = in.read(data, 0, BUFFERSIZE)) >= 0)
						out.write(data, 0, n);                  
					
					zin.closeEntry();
					out.close();
				}
			}
			zin.close();
		} catch (Exception e) {
			e.printStackTrace();
			ok=false;
		}
		if (!ok)
			System.out.println("Unzip Error unzipping "+zipFileName+" on dir "+location);
		return ok;
	}

	private static boolean isInside(File base, File target) throws IOException {
		// Canonical paths resolve ".." and symbolic links before the two paths are compared.
		String basePath = base.getCanonicalPath();
		// The trailing separator keeps "/data/xy" from counting as inside "/data/x".
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		String targetPath = target.getCanonicalPath();
		// The second test accepts the base directory itself, whose canonical form has no trailing
		// separator.
		return targetPath.startsWith(basePath) || (targetPath + File.separator).equals(basePath);
	}

	public static boolean zipDir(File directory, String zipfile, boolean saveOrixginalPath) {
		boolean ok=true;
		System.out.println("ZipDir: start zipping: "+directory.getName());
		if (directory.isDirectory()) {
			URI base = directory.toURI();
			// The deque is used as a stack through push and pop, so the walk is depth-first
			// without recursion.
			Deque<File> queue = new LinkedList<File>();
			queue.push(directory);
			OutputStream out = null;
			ZipOutputStream zout = null; 
		    try {
				out = new FileOutputStream(zipfile);
				zout = new ZipOutputStream(out);
				while (!queue.isEmpty()) {
				    directory = queue.pop();
				    for (File kid : directory.listFiles()) {
				        // Example: with base "/data/x/" and kid "/data/x/sub/a.txt", the entry
				        // name is "sub/a.txt".
				        String name = base.relativize(kid.toURI()).getPath();
				        if (kid.isDirectory()) {
				            queue.push(kid);
				            // A trailing slash is what marks a zip entry as a directory, so it is
				            // added if the relative path lacks one.
				            name = name.endsWith("/") ? name : name + "/";
				            zout.putNextEntry(new ZipEntry(name));
				        } else {
				            zout.putNextEntry(new ZipEntry(name));
			            	System.out.println("ZipDir: adding file "+name + " - "+kid.getCanonicalPath());	
				            InputStream in = new FileInputStream(kid);
				            try {
				                byte[] buffer = new byte[1024];
				                while (true) {
				                    int readCount = in.read(buffer);
				                    if (readCount < 0)
				                        break;
				                    zout.write(buffer, 0, readCount);
				                }
				            } finally {
				                in.close();
				            }

				            zout.closeEntry();
				        }
				    }
				}
			} catch (Exception e) {
				e.printStackTrace();
				ok=false;
			} finally {
			  	// Closing zout writes the archive's closing data and also closes out. A failure at
			  	// this point still makes the method return false.
			  	try {
			        if (zout != null)
			            zout.close();
			    } catch (Exception e) {
			        e.printStackTrace();
			        ok=false;
			    }
			}
		}
		if (ok)
            System.out.println("ZipDir: "+ directory.getName());							
		else
			System.out.println("ZipDir: Error zipping "+ directory.getName()+" on file "+zipfile);							
	    return ok;
	}
	
	public static final void testJson() {
		// "db" holds a JSON string here, not a JSON boolean.
		String test="{\n"
				+ "    \"md5\": \"ae80c15c084a6952a6bdb66fc8051025\",\n"
				+ "    \"type\": \"face\",\n"
				+ "    \"score\": 0.0025377847589993507,\n"
				+ "    \"db\": \"false\"\n}";
		JsonObject jo = JsonParser.parseString(test).getAsJsonObject();
		System.out.println("MD5: "+jo.get("md5").getAsString());
		System.out.println("Type: "+jo.get("type").getAsString());
		System.out.println("Score: "+jo.get("score").getAsDouble());
		// getAsBoolean on a string primitive parses its text, so "false" prints as false.
		System.out.println("DB: "+jo.get("db").getAsBoolean());
	}

}
