/*
 * Reads and rewrites a flat key=value text file one key at a time, opening the file again on every
 * call. get scans the lines for the first one starting with "key=" and returns the rest of that
 * line. writeProperty loads all lines into memory, then replaces, drops or appends the key. It
 * then rewrites the whole file through a lazily opened writer, which outClose flushes, closes and
 * clears so that the next write opens a fresh one.
 */
package it.quamezo.face.api.opencv;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

public class FileIniManager {
	
	private String fileName;
	private PrintWriter out ;
	
	public FileIniManager(String name){
		this.fileName=name;		
	}
	/**
	 * Demo run: reads MaxDoc, sets it, removes it, then sets it again, printing the value after
	 * each step.
	 */
	public static void main(final String[] args){
		FileIniManager ini = new FileIniManager("c:/00/aa.ini");
		System.out.println("LETTURA1 "+ini.get("MaxDoc"));
		ini.writeProperty("MaxDoc", "PROVA");
		System.out.println("LETTURA DOPO WRITE "+ini.get("MaxDoc"));
		ini.deleteProperty("MaxDoc");
		System.out.println("Dopo cancella: "+ini.get("MaxDoc"));
		ini.writeProperty("MaxDoc", "111 riwrite");
		System.out.println("Dopo riwrite: "+ini.get("MaxDoc"));
	}
	public boolean deleteProperty(final String key) {
		// An empty value makes writeProperty drop every line for the key instead of writing
		// "key=".
		return this.writeProperty(key, "");
	}
	
	private PrintWriter getOut(){
		// FileWriter opened without append truncates the file, so this writer is only requested
		// once every line has already been read into memory.
		if (this.out==null){
			try{
				this.out=new PrintWriter(new BufferedWriter(new FileWriter(fileName)));
				
			}catch(Exception e){
				e.printStackTrace(System.out);
				return null;
			}
		}
		return this.out;
	}
	private boolean outClose(){
		try{
			this.getOut().flush();
			this.getOut().close();
			this.out=null;
			return true;
		}catch(final Exception e){
			e.printStackTrace(System.out);
			return false;
		}
	}
	/** 
	 * 
	 * @param key
	 * @return Stringa contenuta nella chiave indicata, Stringa vuota in caso di eccezione o se il valore non e' presente
	 */
	public String get(final String key) {
		String line;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(fileName));
			while ((line = reader.readLine()) != null)
				if (line.startsWith(key + "="))
					return line.substring(key.length() + 1);
		} catch (final Exception e) {
			e.printStackTrace(System.out);
		}finally{
			if (reader!=null){
				try {
					reader.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		return "";
	}

	/**
	 * Scrive (o con valore vuoto rimuove) la chiave indicata riscrivendo il file
	 * @return sempre false
	 */
	public boolean writeProperty(final String key, final String value) {
		boolean found = false;
		BufferedReader reader = null;
		try {
			if (new File(fileName).exists()) {
				reader = new BufferedReader(new FileReader(fileName));
			}
			final Vector<String> lines = new Vector<String>();
			String line;
			while (reader != null && (line = reader.readLine()) != null) {
				if (line.startsWith(key + "=")) {
					if (!value.isEmpty()){
						lines.addElement(key + "=" + value);
					}
					found = true;
				} else {
					lines.addElement(line);
				}
			}
			if (reader != null) {
				reader.close();
			}
			if (!found && !value.isEmpty()){
				lines.addElement(key + "=" + value);
			}
			// The file is rewritten only when a line matched or a non-empty value is being added,
			// so deleting an absent key leaves the file untouched.
			if (found || !value.isEmpty()) {
				final Enumeration<String> it = lines.elements();
				while (it.hasMoreElements()) {
					this.getOut().println((String) it.nextElement());
				}
				this.outClose();
			}
		} catch (final Exception e) {
			e.printStackTrace(System.out);
		}
		return false;
	}
	
}
