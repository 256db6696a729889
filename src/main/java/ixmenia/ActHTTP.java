/*
 * Runs one HTTP exchange on its own thread and keeps the outcome for the caller. run opens the URL
 * and sets the user-ID and User-Agent headers; when a body was given it also sends it as a POST.
 * It then reads the whole response into a byte array sized from the declared content length.
 * Errors are written to the shared Log instead of being thrown. rc stays 0 on success and becomes
 * HTTPLink.COMM_ERROR on any failure, so getBuffer and getRC only mean something once run has
 * finished.
 */
package ixmenia;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class ActHTTP extends Thread
{
	private Log log;
	private String url;
	private String userAgent;
	private byte [] body;
	private boolean hasBody=false;
	/**
	 * Holds the response body; it stays null whenever run fails before the read.
	 */
	private byte [] buffer=null;
	private int rc=0;

	public ActHTTP(Log log, String url)
	{
		this.log=log;
		this.userAgent="Ixmenia/"+IXMENIA.instance.getAppProperty("MIDlet-Version")+" Protocol/"+HTTPLink.Version;
		this.url=url;
	}

	/**
	 * special case in the case of up-loading
	 */
	public ActHTTP(Log log, String url, byte [] body)
	{
		this.log=log;
		this.userAgent="Ixmenia/"+IXMENIA.instance.getAppProperty("MIDlet-Version")+" Protocol/"+HTTPLink.Version;
		this.url=url;
		// With hasBody set, run switches to POST and writes body as the request content; otherwise
		// the connection keeps its default GET.
		hasBody=true;
		this.body=body;
	}

	public synchronized void run() 
	{
		DataInputStream dis=null;
		HttpConnection hc = null;
  
		System.out.println( "urlcmd: " + url );
		try {
			hc = (HttpConnection) Connector.open(url);
		} catch (IOException e) {
			e.printStackTrace();
			log.Add("Link.run!!open connection error: "+e.getMessage());
			rc=HTTPLink.COMM_ERROR;
			return;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			log.Add("Link.run!!numbering??? error: "+e.getMessage());
			rc=HTTPLink.COMM_ERROR;
			return;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			log.Add("Link.run!!argument error: "+e.getMessage());
			rc=HTTPLink.COMM_ERROR;
			return;
		} catch (Exception e) {
			e.printStackTrace();
			rc=HTTPLink.COMM_ERROR;
			return;
		}
  
		try {
			if(hasBody) 
			{
				hc.setRequestMethod("POST");
				hc.setRequestProperty("Content-Type", "audio/amr");  
				// The length is taken from body.length, so this constructor needs a non-null body.
				hc.setRequestProperty("Content-Length", Integer.toString(body.length));
			}
			hc.setRequestProperty("USER-ID", IXMENIA.options.UserID);
			hc.setRequestProperty("User-Agent", userAgent);
		} catch (IOException e) {
			e.printStackTrace();
			log.Add("Link.run!!property error: "+e.getMessage());
			rc=HTTPLink.COMM_ERROR;
			return;
		}
  
		if (hasBody) 
		{
			OutputStream os = null;
			try {
				os = hc.openOutputStream();  
				os.write(body);  
			} catch (IOException e) {
				e.printStackTrace();
				log.Add("bodyrun!!I/O error: "+e.getMessage());
				rc=HTTPLink.COMM_ERROR;
				try {
					if (os != null) os.close();
					hc.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
				return;
			}
		}
  
		try {
			dis = hc.openDataInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			log.Add("Link.run!!open stream error: "+e.getMessage());
			rc=HTTPLink.COMM_ERROR;
			try {
				if (hc != null) hc.close();
			} catch (IOException e2) {
				e2.printStackTrace();
				log.Add("Link.run!!Error 1");
			}
			return;
		}
  
		try {
			// A non-OK status is only logged; the body is still read and rc is not changed.
			if (hc.getResponseCode() != HttpConnection.HTTP_OK) log.Add("\n"+hc.getResponseMessage());
		} catch (Exception e) {
			e.printStackTrace();
			log.Add("Link.run!!RC han't been extracted: "+e.getMessage());
		}
  
		try {
			int bufLen;
			// A zero or negative length counts as a failure, so a response of unknown length
			// (getLength returns -1) is never read. Otherwise readFully fills a buffer of exactly
			// the declared size.
			if((bufLen = (int)hc.getLength()) <= 0) 
			{
				rc=HTTPLink.COMM_ERROR;
				dis.close();
				hc.close();
				return;
			}
			buffer = new byte[bufLen];
			dis.readFully(buffer);
		} catch (IOException e) {
			e.printStackTrace();
			log.Add("Link.run!!read error "+e.getMessage());
			rc=HTTPLink.COMM_ERROR;
		}
  
		try {
			// Both dis and hc are closed here after a read error too, since the catch above does
			// not return.
			if (dis != null ) dis.close();
			if (hc != null ) hc.close();
		} catch (IOException e) {
			e.printStackTrace();
			log.Add("Link.run!!Error 2");
		}
		return;
	}
  
	public byte [] getBuffer() { return this.buffer; }

	public int getRC() {return this.rc; }

}
