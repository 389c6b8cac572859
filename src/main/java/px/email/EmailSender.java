/*
 * Builds and sends emails through JavaMail with the shared properties and authenticating config
 * from Conf. Log mails go to the log recipient as plain text, while sendAbrMail sends a text part
 * plus file attachments to another recipient.
 */
package px.email;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import px.Conf;

public class EmailSender {


	/**
	 * Never throws: any failure is printed to standard error and the mail is dropped. An exception
	 * adds its stack frames below the text as one bracketed, comma-separated list.
	 */
	public static void sendLogMail(String subject, String msg, Exception ex) {

		try {
			if (ex != null) {
				sendMail(subject, msg + "\r\n\r\n" + Arrays.toString(ex.getStackTrace()));
			} else {
				sendMail(subject, msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void sendAbrMail(String subject, String messageText,
			ArrayList<String> atts) throws Exception {

		Session session = Session.getDefaultInstance(Conf.PROPS, Conf.MAIL_CONFIG);

		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(Conf.MAIL_CONFIG.getFrom()));
		message.setRecipients(Message.RecipientType.TO, new InternetAddress[] { new InternetAddress(Conf.getToAbr()) });
		message.setSubject(subject);

		// Now set the actual message
		BodyPart messageBodyPart = new MimeBodyPart();
		messageBodyPart.setText(messageText);
		// Create a multipart message
		Multipart multipart = new MimeMultipart();

		// Set text message part
		multipart.addBodyPart(messageBodyPart);


		// Each path is checked before attaching; a missing file aborts with a RuntimeException and
		// nothing is sent. An empty list sends only the text part.
		for (String att : atts) {
			// Attachment part
			if (!new File(att).exists()) {

				throw new RuntimeException("Datei " + att
						+ " existiert nicht.");
			}
			messageBodyPart = new MimeBodyPart();
			DataSource source = new FileDataSource(att);
			messageBodyPart.setDataHandler(new DataHandler(source));
			// Keeps the part after the last backslash, e.g. "C:\logs\run.txt" becomes "run.txt";
			// with no backslash lastIndexOf gives -1, so the whole path stays.
			messageBodyPart.setFileName(att.substring(att.lastIndexOf("\\")+1));
			multipart.addBodyPart(messageBodyPart);
		}

		// Set the complete message parts
		message.setContent(multipart);

		// Send message
		Transport.send(message);

	}

	/**
	 * Errors propagate to sendLogMail, which catches them.
	 */
	private static void sendMail(String subject, String messageText) throws Exception {

		Session session = Session.getDefaultInstance(Conf.PROPS, Conf.MAIL_CONFIG);

		Message message = new MimeMessage(session);
		message.setFrom(new InternetAddress(Conf.MAIL_CONFIG.getFrom()));
		message.setRecipients(Message.RecipientType.TO, new InternetAddress[] { new InternetAddress(  Conf.getToLog() ) });
		message.setSubject(subject);
		message.setText(messageText);

		Transport.send(message);
	}

}
