/*
 * Holds mail-server settings and credentials and serves as a JavaMail Authenticator, so a session
 * can log in with them when asked. Null username falls back to the sender address and null
 * protocols to SMTP and IMAP.
 */
package px.email;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public class EmailConfig  extends Authenticator{
	
	
	private String password;
	private String sendHost;
	private String sendProtocol;
	private String fetchHost;
	private String fetchProtocol;
	private String from; 
	private String username;
	
	
	public static final String STANDARD_SEND_PROTOCOL = "smtp"; 
	public static final String STANDARD_FETCH_PROTOCOL= "imap"; 
	
	
	public EmailConfig(String sendHost, String sendProtocol, String fetchHost, String fetchProtocol, String from, String username, String password) {
		super();
		this.sendHost = sendHost;
		this.sendProtocol = sendProtocol;
		this.fetchHost = fetchHost;
		this.fetchProtocol = fetchProtocol;
		this.from = from;
		this.username = username;
		this.password = password;
		
		// Defaults run after all assignments, so they replace only arguments passed as null.
		if (username == null)
			this.username = from;
			
		if ( sendProtocol == null) 
			this.sendProtocol = STANDARD_SEND_PROTOCOL;
		
		if ( fetchProtocol == null)	
			this.fetchProtocol = STANDARD_FETCH_PROTOCOL;
	}


	public static EmailConfig createSendMailConfig (String sendHost, String sendProtocol, String from, String password ) 
	{
		// Fetch host and protocol are null, so the result has protocol "imap", no fetch host, and
		// logs in as the sender address.
		return new EmailConfig( sendHost, sendProtocol, null,null,  from, from, password);
	}


	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(username, password);
	}

	protected String getFrom()
	{
        return from;
	}
	
}
