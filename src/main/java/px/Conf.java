/*
 * Loads the properties once, when the class is first used, into the shared PROPS. The getters read
 * PROPS on every call, so later setProperty calls reach them, but MAIL_CONFIG keeps the four
 * values it read at load.
 */
package px;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import px.email.EmailConfig;

/**
 * Settings of the client, read from conf.properties beside this class. The mail.* entries go to the JavaMail session.
 */
public class Conf {

    public static final Properties PROPS = load();

    /**
     * Declared after PROPS because static fields initialise in textual order; placed above it,
     * PROPS would still be null here.
     */
    public static final EmailConfig MAIL_CONFIG = EmailConfig.createSendMailConfig(
            PROPS.getProperty("mail.smtp.host"), EmailConfig.STANDARD_SEND_PROTOCOL,
            PROPS.getProperty("px.from"), PROPS.getProperty("px.password"));

    public static String getUrlAkp() {
        return PROPS.getProperty("px.urlAkp");
    }

    public static String getToAbr() {
        return PROPS.getProperty("px.toAbr");
    }

    public static String getToLog() {
        return PROPS.getProperty("px.toLog");
    }

    private static Properties load() {
        Properties props = new Properties();
        try (InputStream in = Conf.class.getResourceAsStream("conf.properties")) {
            props.load(in);
        } catch (IOException e) {
            // This is thrown during class initialisation, so the first use of Conf fails with an
            // ExceptionInInitializerError.
            throw new UncheckedIOException(e);
        }
        return props;
    }
}
