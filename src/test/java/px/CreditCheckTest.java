/*
 * Runs the client end to end against the local credit-check HTTP server. Each test writes an INI
 * and a px.cnf holding a customer number and key, then starts Main with the INI path. It then
 * polls the file until the client has written its answer back. Recipient INIs get an [ERGEBNIS]
 * section appended, and purchase-request INIs are filled in place. The XML test reaches Main's
 * private convertXml2Ini and doIni by reflection.
 */
package px;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static px.MailTest.file;
import static px.TestSupport.await;
import static px.TestSupport.onFx;
import static px.TestSupport.start;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.jupiter.api.Test;

import javafx.scene.web.WebView;
import javafx.stage.Stage;

class CreditCheckTest {

    /**
     * Eight digits with no separators, as BASIC_ISO_DATE gives, counted from today when the class
     * loads.
     */
    static final String IN_90_DAYS = LocalDate.now().plusDays(90).format(DateTimeFormatter.BASIC_ISO_DATE);

    /**
     * Passes the probe to await. An unfinished file or a read error gives null, so the poll goes
     * on until READY=1 (recipient INI) or STATUS=1 (purchase request) shows up, or until about 30
     * seconds pass.
     */
    static List<String> answered(Path ini, String cnf, String... args) throws Exception {
        start(cnf, args);
        return await(() -> {
            try {
                List<String> lines = Files.readAllLines(ini);
                return lines.contains("READY=1") || lines.contains("STATUS=1") ? lines : null;
            } catch (Exception e) {
                return null;
            }
        });
    }

    static Path recipient(String name, String birthday) throws Exception {
        // The recipient has a name and birthday, the patient fields are empty, and BETRAG is in
        // cents.
        return file(name + ".ini", "[PRAXIS]\nPXID=5005\nVERSION=1.1\n[RECHNUNGSEMPFAENGER]\nLASTNAME=Muster\nBIRTHDAY="
                + birthday + "\n[PATIENT]\nLASTNAME=\nBIRTHDAY=\n[RECHNUNG]\nBETRAG=12345\n[STATUS]\nREADY=0\n");
    }

    static Path ankauf(String name, String betrag) throws Exception {
        // GUELTIGKEIT, STATUS and DECKUNG start empty or at 0 and are expected to be filled in
        // this same file.
        return file(name + ".ini", "[ANKAUFANFRAGE]\nPRAXIS=6006\nEMPFAENGER_NACHNAME=Muster\nEMPFAENGER_GEBURT=19800101\nBETRAG="
                + betrag + "\nGUELTIGKEIT=\nSTATUS=0\nDECKUNG=\n");
    }

    @Test
    void recipientIniGetsTheAnswerOfTheLocalhostServer() throws Exception {
        Path ini = recipient("empfaenger-5", "19800101");
        List<String> lines = answered(ini, "5005\nschluessel\n", ini.toString(), "localhost");
        // The header is expected rewritten: VERSION 1.1 becomes 1.4 and ANTWORT=5 follows it.
        assertEquals(List.of("[PRAXIS]", "PXID=5005", "VERSION=1.4", "ANTWORT=5"), lines.subList(0, 4));
        assertTrue(lines.contains("READY=1"));
        // These are the last seven lines: a blank line, then the result. BETRAG 12345 cents comes
        // back as DECKUNGSBETRAG=123, whole euros with the cents dropped.
        assertEquals(List.of("", "[ERGEBNIS]", "STATUS=0", "WERT=0", "BEMERKUNG=Ausfallschutz", "GUELTIGBIS=" + IN_90_DAYS,
                "DECKUNGSBETRAG=123"), lines.subList(lines.size() - 7, lines.size()));
    }

    @Test
    void recipientWithoutBirthdayIsNotDecidable() throws Exception {
        Path ini = recipient("empfaenger-ohne-geburt", "");
        // With an empty birthday the server answers WERT=2, and the client is expected to report
        // that as not decidable.
        List<String> lines = answered(ini, "5005\nschluessel\n", ini.toString());
        assertEquals(List.of("[ERGEBNIS]", "STATUS=0", "WERT=2", "BEMERKUNG=Nicht entscheidbar, kein Ausfallschutz"),
                lines.subList(lines.size() - 4, lines.size()));
    }

    @Test
    void purchaseRequestGetsValidityStatusMessageAndCoverInCents() throws Exception {
        Path ini = ankauf("ankauf-6", "12345");
        // The requested 12345 cents is expected back unchanged as DECKUNG, still in cents, with a
        // positive message.
        assertEquals(List.of("[ANKAUFANFRAGE]", "PRAXIS=6006", "EMPFAENGER_NACHNAME=Muster", "EMPFAENGER_GEBURT=19800101",
                        "BETRAG=12345", "GUELTIGKEIT=" + IN_90_DAYS, "STATUS=1", "DECKUNG=12345", "MELDUNG1=positiv"),
                answered(ini, "6006\nschluessel\n", ini.toString()));
    }

    @Test
    void purchaseRequestOver5000EurosIsRefused() throws Exception {
        // 600000 cents is 6000 euros, above the 500000-cent limit. So the test expects no validity
        // date, DECKUNG=0 and a negative message.
        Path ini = ankauf("ankauf-zu-hoch", "600000");
        List<String> lines = answered(ini, "6006\nschluessel\n", ini.toString());
        assertTrue(lines.containsAll(List.of("GUELTIGKEIT=", "STATUS=1", "DECKUNG=0", "MELDUNG1=negativ")), lines.toString());
    }

    @Test
    void boniQuickXmlBecomesAnIniForTheCreditCheck() throws Exception {
        Path xml = file("boniquick.xml", "<Kunde>\n<KundeNachnameName1>Muster</KundeNachnameName1>\n"
                + "<KundeVornameName2>Max</KundeVornameName2>\n<KundeGeburtsdatum>01.02.1980</KundeGeburtsdatum>\n"
                + "<KundeStraße>Hauptstr. 1</KundeStraße>\n<KundePLZ>12345</KundePLZ>\n<KundeOrt>Berlin</KundeOrt>\n</Kunde>\n");
        Main main = new Main();
        // A third px.cnf line, boniQuick, is expected to switch Main to the XML credit check, as
        // the title shows.
        Stage stage = start(main, "4004\nschluessel\nboniQuick\nboniQuickEur=250\n");
        assertEquals(" - Bonitätsprüfung via XML", stage.getTitle());

        // the file dialog can't be driven: go on with the file it would give
        Method convert = Main.class.getDeclaredMethod("convertXml2Ini", String.class, String.class, String.class);
        convert.setAccessible(true);
        // Arguments are the customer number, the XML path and the amount in cents, going by the
        // PXID=4004 and BETRAG=25000 the result must hold.
        String ini = (String) convert.invoke(main, "4004", xml.toString(), "25000");
        // The German date 01.02.1980 has to come out as BIRTHDAY=19800201.
        for (String line : List.of("PXID=4004", "LASTNAME=Muster", "FIRSTNAME=Max", "BIRTHDAY=19800201", "STREET=Hauptstr. 1",
                "ZIP=12345", "CITY=Berlin", "BETRAG=25000"))
            assertTrue(ini.contains("\n" + line + "\n"), line);

        Method doIni = Main.class.getDeclaredMethod("doIni", String.class, String.class, Path.class, String.class, Stage.class);
        doIni.setAccessible(true);
        // Run through onFx because doIni works with the stage, and JavaFX nodes may only be
        // changed on its thread.
        onFx(() -> doIni.invoke(main, "4004", "schluessel", null, ini, stage));
        // Polls until the scene's first child is a WebView with a loaded document. Before then the
        // cast, the index or the missing document throws, which counts as not yet.
        String page = await(() -> {
            try {
                return onFx(() -> ((WebView) stage.getScene().getRoot().getChildrenUnmodifiable().get(0))
                        .getEngine().getDocument().getDocumentElement().getTextContent());
            } catch (Exception e) {
                return null;
            }
        });
        // The page writes each value as NAME=value=NAME, so BETRAG 25000 cents shows up as
        // DECKUNGSBETRAG=250 euros.
        assertTrue(page.contains("WERT=0=WERT") && page.contains("DECKUNGSBETRAG=250=DECKUNGSBETRAG"), page);
    }
}
