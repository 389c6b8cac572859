/*
 * Checks the mail the client sends through the local GreenMail server. Tests write INI and data
 * files into the working directory and start Main with them. They then fill the comment box and
 * press the send button. Each mail is read back over IMAP by recipient and part of its subject.
 * Two tests point sending at port 1 to make it fail and set 3025 back in finally, because
 * Conf.PROPS is one object shared by every test in the JVM.
 */
package px;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static px.StartTest.click;
import static px.StartTest.texts;
import static px.TestSupport.awaitMail;
import static px.TestSupport.mail;
import static px.TestSupport.onFx;
import static px.TestSupport.start;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import px.email.EmailSender;

class MailTest {

    /**
     * The two inboxes read back: ABR for the data mails, LOG for the log mails.
     */
    static final String ABR = "abrechnung@px.local";
    static final String LOG = "log@px.local";

    static Path file(String name, String content) throws Exception {
        // Absolute, because the mails name attachments by full path and the assertions build that
        // path from this value. Existing files from earlier runs are overwritten.
        return Files.writeString(Path.of(name).toAbsolutePath(), content);
    }

    static void comment(Stage stage, String text) throws Exception {
        onFx(() -> {
            ((TextArea) stage.getScene().getRoot().lookup(".text-area")).setText(text);
            return null;
        });
    }

    @Test
    void sendenMailsTheIniWithItsFilesAndCommentUnderThePxidOfTheFile() throws Exception {
        Path datei = file("abrechnung-7.txt", "Abrechnungsdaten 7");
        Path anlage = file("anlage-7.txt", "Anlage 7");
        // The INI's own PXID, 7007, not the MULTI entry in px.cnf, is expected in the subject.
        Path ini = file("senden-7.ini", "[SENDEN]\nPXID=7007\nDATEI=" + datei + "\nANLAGE1=" + anlage + "\nREADY=0\n");

        Stage stage = start("MULTI\nschluessel\n", ini.toString());
        // READY=1 is expected as soon as start returns, before the send button is pressed.
        assertTrue(Files.readString(ini).contains("READY=1"));
        comment(stage, "Kommentar sieben");
        click(stage, "Abrechnung senden");

        String mail = awaitMail(ABR, "[7007]");
        assertTrue(mail.startsWith("[PX-FARC-ABR][7007]["), mail);
        assertTrue(mail.contains(datei + "\n\nKommentar sieben"), mail);
        // Three attachments are expected: the INI itself, DATEI and ANLAGE1. Each is listed as
        // Anhang with its path, then its content.
        assertTrue(mail.contains("Anhang " + ini + "\n[SENDEN]"), mail);
        assertTrue(mail.contains("Anhang " + datei + "\nAbrechnungsdaten 7"), mail);
        assertTrue(mail.contains("Anhang " + anlage + "\nAnlage 7"), mail);
        // A log mail tagged [ABR] with the px.cnf name MULTI is expected as well, listing the INI
        // path above a dashed line.
        assertTrue(awaitMail(LOG, "[ABR] PX: MULTI").contains(ini + "\n----"));
    }

    @Test
    void sendenStopsWhenADateiDoesNotExist() throws Exception {
        Path ini = file("senden-fehlt.ini", "[SENDEN]\nDATEI=/nicht/da.txt\nREADY=0\n");
        // Called directly with a null stage; the missing file must make it throw before any mail
        // is sent.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> new Main().doTransfer("7008", "schluessel", false, "", ini, null));
        assertTrue(e.getMessage().contains("Datei /nicht/da.txt existiert nicht, Abbruch!"));
        // A refused transfer leaves the INI at READY=0.
        assertTrue(Files.readString(ini).contains("READY=0"));
    }

    @Test
    void dateiMailsTheIniWithItsDateipfad() throws Exception {
        Path datei = file("abrechnung-8.txt", "Abrechnungsdaten 8");
        // A [DATEI] INI names its file under DATEIPFAD instead of DATEI.
        Path ini = file("datei-8.ini", "[DATEI]\nDATEIPFAD=" + datei + "\nREADY=0\n");

        Stage stage = start("8008\nschluessel\n", ini.toString());
        comment(stage, "Kommentar acht");
        click(stage, "Abrechnung senden");

        String mail = awaitMail(ABR, "[8008]");
        assertTrue(mail.contains(datei + "\n\nKommentar acht"), mail);
        assertTrue(mail.contains("Anhang " + ini + "\n[DATEI]"), mail);
        assertTrue(mail.contains("Anhang " + datei + "\nAbrechnungsdaten 8"), mail);
        assertTrue(Files.readString(ini).contains("READY=1"));
    }

    @Test
    void anyOtherIniIsMailedAtOnceAsSoloUnderTheChosenNumber() throws Exception {
        Path ini = file("solo-9.ini", "[ABRECHNUNG]\nNR=9\n");

        // An INI with neither section is expected to be mailed at once after the customer-number
        // button, with the chosen 9009 in the subject.
        click(start("9001,9009\nschluessel\n", ini.toString()), "9009");

        String mail = awaitMail(ABR, "[9009]");
        // The body is expected to hold [SOLO] followed by the key from px.cnf.
        assertTrue(mail.contains("[SOLO][schluessel]"), mail);
        assertTrue(mail.contains("Anhang " + ini + "\n[ABRECHNUNG]\nNR=9"), mail);
    }

    @Test
    void aSoloSendThatFailsShowsTheErrorScreen() throws Exception {
        Path ini = file("solo-fehler.ini", "[ABRECHNUNG]\nNR=9\n");
        TestSupport.startAll();
        // Nothing listens on port 1, so the client's SMTP connection is expected to fail.
        Conf.PROPS.setProperty("mail.smtp.port", "1");
        try {
            Stage stage = start("9002\nschluessel\n", ini.toString());
            // Waits until some label shows the text that Fx.getErrorScene builds from the send
            // error.
            TestSupport.await(() -> texts(stage, ".label").contains("FEHLER\n\nFEHLER BEIM SENDEN DER DATEI!"));
        } finally {
            Conf.PROPS.setProperty("mail.smtp.port", "3025");
        }
    }

    @Test
    void logMailsCarryTheStackFramesAndNeverThrow() throws Exception {
        TestSupport.startAll();
        // An exception is passed so the body lists its stack frames after the message, beginning
        // with this test method.
        EmailSender.sendLogMail("[TEST] Fehler 10", "Meldung", new IllegalStateException("kaputt"));
        String mail = awaitMail(LOG, "[TEST] Fehler 10");
        assertTrue(mail.contains("Meldung\n\n[px.MailTest.logMailsCarryTheStackFramesAndNeverThrow(MailTest.java:"), mail);

        Conf.PROPS.setProperty("mail.smtp.port", "1");
        try {
            // With no SMTP server to reach, sending fails inside sendLogMail, which must not pass
            // the failure on; the exception may be null.
            assertDoesNotThrow(() -> EmailSender.sendLogMail("[TEST] ohne Server", "Meldung", null));
        } finally {
            Conf.PROPS.setProperty("mail.smtp.port", "3025");
        }
    }

    @Test
    void abrMailWithAMissingAttachmentThrowsAndSendsNothing() throws Exception {
        TestSupport.startAll();
        ArrayList<String> atts = new ArrayList<>(List.of("/nicht/da.pdf"));
        // The missing file must make sendAbrMail throw before sending, which the null from mail
        // confirms.
        assertThrows(RuntimeException.class, () -> EmailSender.sendAbrMail("[TEST] fehlt", "Text", atts));
        assertNull(mail(ABR, "[TEST] fehlt"));
    }
}
