/*
 * Runs a JavaFX desktop client that reads customer numbers and a key from px.cnf and then sends
 * files by mail or runs an online credit check. start loads the config and command-line arguments
 * and lets the user pick a customer number when there are several. doTransfer sets the Crypto key
 * and then either shows a manual file picker or hands a readable INI path to doIni. doIni sorts
 * the INI text by its section headers and either loads a check URL in a WebView, writing the
 * answer back into the INI, or mails the INI with its referenced files. doSendAbrDatei sends on a
 * background thread and swaps the wait, success and error scenes.
 */
package px;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Scanner;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import px.email.EmailSender;

public class Main extends Application {

    /**
     * Set from the second command-line argument in start and read only in doIni, where the values
     * "localhost" and "pares6" replace the check URL; any other value is only printed.
     */
    String host = null;

    /**
     * launch creates the Application instance and calls start on the JavaFX application thread.
     */
    public static void main(String[] args) {
        Application.launch(args);
    }

    @Override
    public void start(Stage primaryStage) {
        try {

            // A relative path, so px.cnf is looked up in the process working directory.
            File cnfFile = new File("px.cnf");

            // requireNonNull turns a missing icon resource into a NullPointerException, which the
            // outer catch reports by dialog and log mail.
            primaryStage.getIcons().add(new Image(Objects.requireNonNull(getClass().getResourceAsStream("icon.png"))));

            try {

                // Sets the default SSL socket factory, built from the trust managers Truster
                // returns, for every HttpsURLConnection created afterwards that has no factory of
                // its own, so it must run before any HTTPS traffic. The exception rethrown from
                // the catch below is caught again by the outer catch of start, so a failure here
                // shows a dialog and sends a log mail twice.
                SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, new Truster().getTrustmanager(), new SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

            } catch (Exception e) {
                showErrorDialog(e.getMessage());
                EmailSender.sendLogMail(" # FEHLER SSL PX CLIENT", e.getMessage(), e);
                throw new RuntimeException(e);
            }

            // A missing file and an empty file each get their own message scene, and start stops
            // without reading anything.
            if (!cnfFile.exists()) {
                primaryStage.setScene(new Scene(new Label("FEHLER\n\nKonfigurationdatei " + cnfFile.getAbsolutePath() + "\nkonnte nicht gefunden werden!"), 800, 200));
                primaryStage.show();
                return;
            }

            if (cnfFile.length() == 0) {
                primaryStage.setScene(new Scene(new Label("FEHLER\n\nKonfigurationdatei " + cnfFile.getAbsolutePath() + "\nmuss noch mit Kundennummer und Schlüssel gefüllt werden!"), 800, 200));
                primaryStage.show();
                return;
            }

            Path iniFilePath = null;
            // The first raw argument is the INI file path and the optional second is the
            // alternative host; with no arguments iniFilePath stays null and doTransfer shows the
            // file picker.
            if (!getParameters().getRaw().isEmpty()) {
                iniFilePath = Paths.get(getParameters().getRaw().get(0));

                if (getParameters().getRaw().size() > 1) {
                    host = getParameters().getRaw().get(1);
                }

            }

            // Line one holds one customer number or several separated by commas, and line two
            // holds the key. An optional third line "boniQuick" must be followed by
            // "boniQuickEur=<amount>", to which "00" is appended: "boniQuickEur=150" becomes
            // "15000". With fewer than two lines, or "boniQuick" without a following line,
            // nextLine throws, and the outer catch reports it.
            Scanner s = new Scanner(cnfFile);
            String pxNrs = s.nextLine();
            String auth = s.nextLine();
            boolean boniQuick = s.hasNext() && s.nextLine().equals("boniQuick");
            String boniQuickEur = (boniQuick ? s.nextLine().replace("boniQuickEur=", "") + "00" : "");
            s.close();

            // With several numbers, each button calls doTransfer with its own number;
            // finalIniFilePath exists because the lambda can only capture an effectively final
            // variable.
            if (pxNrs.contains(",")) {
                VBox layout = Fx.getLayout(true);
                layout.getChildren().add(Fx.getLabel("Bitte wählen Sie Ihre Kundennummer.", 20));
                HBox btnLayout = new HBox(20);
                Path finalIniFilePath = iniFilePath;
                Arrays.asList(pxNrs.split(",")).forEach(nr -> {
                    Button btn = new Button(nr);
                    btn.setMinWidth(100);
                    btn.setOnAction(event -> {
                        doTransfer(nr, auth, boniQuick, boniQuickEur, finalIniFilePath, primaryStage);
                    });
                    btnLayout.getChildren().add(btn);
                });
                layout.getChildren().add(btnLayout);
                primaryStage.setScene(new Scene(layout, 800, 400));
                primaryStage.show();

            } else
                doTransfer(pxNrs, auth, boniQuick, boniQuickEur, iniFilePath, primaryStage);

        } catch (Exception e) {

            // Catches anything from config reading or doTransfer, which rethrows its own failures
            // as RuntimeException after mailing a log.
            showErrorDialog(e.getMessage());

            EmailSender.sendLogMail(" # FEHLER Start PX CLIENT", e.getMessage(), e);
            e.printStackTrace();
        }
    }

    public void doTransfer(String pxNr, String auth, boolean boniQuick, String boniQuickEur, Path iniFilePath, Stage primaryStage) {

        try {

            // Must come before doIni, because Crypto.encrypt there uses this default key for the
            // credit-check request.
            Crypto.setDefaultKey(auth);

            // With no path, or a path that cannot be read, the user picks a file by hand; in
            // boniQuick mode there is no comment field, because the file is converted rather than
            // mailed.
            if (iniFilePath == null || !Files.isReadable(iniFilePath)) {

                VBox layout = Fx.getLayout(true);
                TextArea kommentar = new TextArea();
                if (boniQuick)
                    primaryStage.setTitle(" - Bonitätsprüfung via XML");
                else {
                    layout.getChildren().add(new Label("Kommentar:"));
                    layout.getChildren().add(kommentar);
                    primaryStage.setTitle(" - Dateiversand");
                }
                Button btnFC = new Button("Datei auswählen und senden");
                btnFC.setOnAction(event -> {

                    File selectedFile = new FileChooser().showOpenDialog(primaryStage);
                    if (selectedFile != null) {
                        // Integer division gives whole MiB, so the check accepts anything below 10
                        // MiB: 10,485,759 bytes gives 9 and passes, while 10,485,760 gives 10 and
                        // is rejected.
                        long filesize = (selectedFile.length() / (1024 * 1024));
                        if (filesize < 10) {
                            ArrayList<String> dateien = new ArrayList<>();
                            dateien.add(selectedFile.getAbsolutePath());
                            try {

                                if (boniQuick) {
                                    for (String datei : dateien) {
                                        // The converted INI is passed as a string with a null
                                        // path, so doIni sends it to the credit check and nothing
                                        // is written back to disk.
                                        doIni(pxNr, auth, null, convertXml2Ini(pxNr, datei, boniQuickEur), primaryStage);
                                    }
                                } else {
                                    // The mail body is the file name, a blank line and the comment
                                    // text.
                                    doSendAbrDatei(
                                            primaryStage,
                                            getSubjectAbrTransfer(pxNr, auth, false),
                                            selectedFile.getName() + "\r\n\r\n" + kommentar.getText(),
                                            dateien
                                    );
                                }
                            } catch (Exception ei) {
                                // Exceptions inside the button handler are reported here and do
                                // not reach the doTransfer catch, which has already returned.
                                EmailSender.sendLogMail(" # FEHLER BEIM SENDEN DER DATEI!", ei.getMessage(), ei);
                                primaryStage.setScene(Fx.getErrorScene(primaryStage, "FEHLER BEIM SENDEN DER DATEI!"));
                            }
                        } else {
                            primaryStage.setScene(Fx.getErrorScene(primaryStage, "DATEI ZU GROß (MAX. 10MB)"));
                        }

                    } else {
                        primaryStage.setScene(Fx.getErrorScene(primaryStage, "KEINE DATEI AUSGEWÄHLT!"));
                    }
                });
                layout.getChildren().add(btnFC);
                Scene scene = new Scene(layout, 800, 400);
                primaryStage.setScene(scene);
                primaryStage.show();

            } else {
                // A readable INI path makes doIni read the file itself; ini is passed as null.
                doIni(pxNr, auth, iniFilePath, null, primaryStage);
            }

        } catch (Exception e) {
            EmailSender.sendLogMail(" # FEHLER Transfer PX CLIENT", e.getMessage(), e);
            throw new RuntimeException(e);
        }

    }

    /**
     * Takes INI text either from iniFilePath, read into lines and joined, or from the ini
     * argument, in which case lines stays empty. It mails a log, turns an [ANKAUFANFRAGE] request
     * into a patient INI, and sends anything with [RECHNUNGSEMPFAENGER] or [PATIENT] to the online
     * check. Everything else is mailed: [SENDEN] and [DATEI] INIs with their referenced files
     * after a comment screen, and any other INI alone at once. The [SENDEN], [DATEI] and solo
     * paths need iniFilePath to be non-null.
     */
    private void doIni(String pxNr, String auth, Path iniFilePath, String ini, Stage primaryStage) throws Exception {

        //LINES auslesen
        List<String> lines = new ArrayList<>();

        if (iniFilePath != null) {


            // The file is read with the windows-1252 charset.
            CharsetDecoder decoder = Charset.forName("windows-1252")
                    .newDecoder();
            decoder.onMalformedInput(CodingErrorAction.IGNORE);
            decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    Files.newInputStream(iniFilePath),
                    decoder.charset()));

            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            reader.close();

            // Lines are rejoined with "\n" whatever line endings the file used, so the section
            // checks below work on one string.
            ini = String.join("\n", lines);
        }

        // typ only labels the log mail subject: [BONI] for check requests, [ABR] otherwise.
        String typ = "[ABR]";
        if (ini.contains("[RECHNUNGSEMPFAENGER]") || ini.contains("[PATIENT]") || ini.contains("[ANKAUFANFRAGE]")) {
            typ = "[BONI]";
        }

        // The log body is the path and the full INI text, or just "ZipDatei" when the path ends in
        // .zip; with a string INI the path part prints as "null".
        EmailSender.sendLogMail("[FARC-CLIENT][v.29]" + typ + " PX: " + pxNr, iniFilePath + "\n---------------------------------------------------\n" + (iniFilePath != null && iniFilePath.toString().toLowerCase().endsWith(".zip") ? "ZipDatei" : ini), null);

        // bvDent marks an [ANKAUFANFRAGE] request, whose answer is written back into the request's
        // own keys instead of a new [ERGEBNIS] section; bvDentBetrag keeps the requested amount
        // for the exact-amount rule below.
        boolean bvDent;
        String bvDentBetrag;

        // ANKAUFPRÜFUNG
        if (ini.contains("[ANKAUFANFRAGE]")) {

            String pxid = "";
            String vorname = "";
            String nachname = "";
            String geburt = "";
            String strasse = "";
            String hausnummer = "";
            String ort = "";
            String zip = "";
            String betrag = "";

            // Only lines starting with a key are taken, and if a key repeats, the last line wins.
            for (String line : lines) {
                if (line.startsWith("PRAXIS=")) {
                    pxid = line.replace("PRAXIS=", "");
                }
                if (line.startsWith("EMPFAENGER_VORNAME=")) {
                    vorname = line.replace("EMPFAENGER_VORNAME=", "");
                }
                if (line.startsWith("EMPFAENGER_NACHNAME=")) {
                    nachname = line.replace("EMPFAENGER_NACHNAME=", "");
                }
                if (line.startsWith("EMPFAENGER_GEBURT=")) {
                    geburt = line.replace("EMPFAENGER_GEBURT=", "");
                }
                if (line.startsWith("EMPFAENGER_STRASSE=")) {
                    strasse = line.replace("EMPFAENGER_STRASSE=", "");
                }
                if (line.startsWith("EMPFAENGER_HAUSNR=")) {
                    hausnummer = line.replace("EMPFAENGER_HAUSNR=", "");
                }
                if (line.startsWith("EMPFAENGER_ORT=")) {
                    ort = line.replace("EMPFAENGER_ORT=", "");
                }
                if (line.startsWith("EMPFAENGER_PLZ=")) {
                    zip = line.replace("EMPFAENGER_PLZ=", "");
                }
                if (line.startsWith("BETRAG=")) {
                    betrag = line.replace("BETRAG=", "");
                }
            }

            // The rebuilt text contains [PATIENT], so it always takes the credit-check branch
            // below; house number and street are joined with a space into STREET.
            ini = "[PRAXIS]\n";
            ini += "PXID=" + pxid + "\n";
            ini += "[PATIENT]\n";
            ini += "LASTNAME=" + nachname + "\n";
            ini += "FIRSTNAME=" + vorname + "\n";
            ini += "BIRTHDAY=" + geburt + "\n";
            ini += "STREET=" + strasse + " " + hausnummer + "\n";
            ini += "CITY=" + ort + "\n";
            ini += "ZIP=" + zip + "\n";
            ini += "[RECHNUNG]\n";
            ini += "BETRAG=" + betrag + "\n";
            ini += "[STATUS]\n";
            ini += "ERRORLEVEL=0\n";
            ini += "READY=1\n";

            bvDent = true;
            bvDentBetrag = betrag;
        } else {
            bvDent = false;
            bvDentBetrag = "";
        }

        if (ini.contains("[RECHNUNGSEMPFAENGER]") || ini.contains("[PATIENT]")) {

            // The encrypted string is turned into bytes in the platform default charset and then
            // Base64-encoded into the akp query parameter, next to the customer number and key.
            String ini_enc = Crypto.encrypt(ini);
            String ini_enc_base64 = Base64.getEncoder().encodeToString(ini_enc.getBytes());

            String url = Conf.getUrlAkp() + "?px=" + pxNr + "&auth=" + auth + "&akp=" + ini_enc_base64;

            if (host != null) {
                System.out.println("Alternativer Host: " + host);
                if ("localhost".equals(host))
                    url = "http://localhost:8099/pares/?px=" + pxNr + "&auth=" + auth + "&akp=" + ini_enc_base64;
                if ("pares6".equals(host))
                    url = "https://clients.example/pares/?px=" + pxNr + "&auth=" + auth + "&akp=" + ini_enc_base64;
            }

            // Schlüssel nicht im Log ausgeben
            System.out.println(url.replace("&auth=" + auth, "&auth=***"));

            // The answer page is loaded in a visible WebView; its DOM is read only after loading
            // succeeds.
            WebView webView = new WebView();
            WebEngine webEngine = webView.getEngine();

            // Adding a listener to the state property of the web engine's load worker
            webEngine.getLoadWorker().stateProperty().addListener((ov, oldState, newState) -> {
                if (Worker.State.SUCCEEDED == newState) {
                    Document doc = webEngine.getDocument();
                    try {

                        // The DOM is serialised to indented XML text so that values can be cut out
                        // between text markers.
                        StringWriter writer = new StringWriter();
                        Transformer transformer = TransformerFactory
                                .newInstance()
                                .newTransformer();
                        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
                        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
                        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
                        transformer.transform(new DOMSource(doc), new StreamResult(writer));
                        writer.flush();

                        String result = writer.toString();
                        System.out.println(result);

                        if (bvDent) {

                            List<String> replaced = lines;
                            // Each answer value sits between "KEY=" and "=KEY": for "WERT=0=WERT",
                            // indexOf("WERT=")+5 points at "0" and indexOf("=WERT") ends it,
                            // giving "0". The literal value "null" means no date was given.
                            String gueltigBis = result.substring(result.indexOf("GUELTIGBIS=") + 11, result.indexOf("=GUELTIGBIS"));
                            if (!gueltigBis.equals("null")) {
                                // The date is inserted right after every occurrence of
                                // "GUELTIGKEIT=", so an empty key gets the date as its value.
                                replaced = replaced.stream().map(line -> line.replaceAll("GUELTIGKEIT=", "GUELTIGKEIT=" + gueltigBis)).collect(Collectors.toList());
                            }
                            // Every "STATUS=0" in the request lines becomes "STATUS=1".
                            replaced = replaced.stream().map(line -> line.replaceAll("STATUS=0", "STATUS=1")).collect(Collectors.toList());
                            String deckung = "";
                            String wert = result.substring(result.indexOf("WERT=") + 5, result.indexOf("=WERT"));
                            // WERT "0" gives a positive message and the coverage amount, "1" a
                            // negative message and 0, "2" an in-progress message and an empty
                            // amount, and any other value 0 with no message line.
                            if ("0".equals(wert)) {
                                replaced.add("MELDUNG1=positiv");
                                deckung = result.substring(result.indexOf("DECKUNGSBETRAG=") + 15, result.indexOf("=DECKUNGSBETRAG"));

                                // When the requested amount is the coverage amount plus two more
                                // digits, the requested amount is kept: request "15000" with
                                // coverage "150" has length 5 = 3 + 2 and starts with "150", so
                                // DECKUNG becomes "15000".
                                if (bvDentBetrag.length() == deckung.length() + 2 && bvDentBetrag.startsWith(deckung)) {
                                    deckung = bvDentBetrag; // EXAKT
                                }

                            } else if ("1".equals(wert)) {
                                replaced.add("MELDUNG1=negativ");
                                deckung = "0";
                            } else if ("2".equals(wert)) {
                                replaced.add("MELDUNG1=in bearbeitung");
                                deckung = "";
                            } else {
                                deckung = "0";
                            }
                            String finalDeckung = deckung;
                            // The amount is inserted after every occurrence of "DECKUNG=" in the
                            // lines.
                            replaced = replaced.stream().map(line -> line.replaceAll("DECKUNG=", "DECKUNG=" + finalDeckung)).collect(Collectors.toList());

                            // Only file-based requests are written back; a string INI leaves just
                            // the printed answer and the WebView.
                            if (iniFilePath != null)
                                Files.write(iniFilePath, replaced);

                        } else {

                            // Here the answer is appended to the original lines as an [ERGEBNIS]
                            // section after a blank line.
                            lines.add("");
                            lines.add("[ERGEBNIS]");
                            lines.add("STATUS=" + result.substring(result.indexOf("STATUS=") + 7, result.indexOf("=STATUS")));

                            String wert = result.substring(result.indexOf("WERT=") + 5, result.indexOf("=WERT"));
                            lines.add("WERT=" + wert);
                            // BEMERKUNG is set only for WERT 0, 1 or 2; any other value leaves it
                            // out.
                            if ("0".equals(wert))
                                lines.add("BEMERKUNG=Ausfallschutz");
                            if ("1".equals(wert))
                                lines.add("BEMERKUNG=Kein Ausfallschutz");
                            if ("2".equals(wert))
                                lines.add("BEMERKUNG=Nicht entscheidbar, kein Ausfallschutz");
                            String gueltigBis = result.substring(result.indexOf("GUELTIGBIS=") + 11, result.indexOf("=GUELTIGBIS"));
                            // The literal "null" from the answer means no value, so no line is
                            // written.
                            if (!gueltigBis.equals("null")) {
                                lines.add("GUELTIGBIS=" + gueltigBis);
                            }
                            String betrag = result.substring(result.indexOf("DECKUNGSBETRAG=") + 15, result.indexOf("=DECKUNGSBETRAG"));
                            if (!betrag.equals("null")) {
                                lines.add("DECKUNGSBETRAG=" + betrag);
                            }
                            // READY=0 becomes READY=1. VERSION=1.4 and VERSION=1.1 both become
                            // "VERSION=1.4" followed by an embedded newline and ANTWORT=5, which
                            // Files.write then puts out as two lines. The 1.4 mapping runs first,
                            // so a line rewritten from 1.1 is not changed again.
                            List<String> replaced = lines
                                    .stream()
                                    .map(line -> line.replaceAll("READY=0", "READY=1"))
                                    .map(line -> line.replaceAll("VERSION=1.4", "VERSION=1.4\nANTWORT=5"))
                                    .map(line -> line.replaceAll("VERSION=1.1", "VERSION=1.4\nANTWORT=5"))
                                    .collect(Collectors.toList());

                            if (iniFilePath != null)
                                Files.write(iniFilePath, replaced);
                        }

                    } catch (Exception ex) {

                        EmailSender.sendLogMail(getSubjectAbrTransfer(pxNr, auth, false) + " # FEHLER BEIM SENDEN DER AKP", "", ex);
                        primaryStage.setScene(Fx.getErrorScene(primaryStage, "FEHLER BEIM SENDEN DER AKP!"));
                        primaryStage.show();

                        ex.printStackTrace();
                    }

                }
            });

            // Loading a web page
            webEngine.load(url);

            // Creating a Scene with the web view
            VBox vBox = new VBox(webView);
            // The page stays on screen, so the user sees the server's answer while it is written
            // to the INI.
            Scene scene = new Scene(vBox, 800, 400);

            // Setting the scene to the primary stage
            primaryStage.setTitle(" - Ankaufprüfung: " + iniFilePath);
            primaryStage.setScene(scene);

            // Showing the primary stage
            primaryStage.show();

        } else {

            // PARES SIGNALE

            if (ini.contains("[SENDEN]")) {

                // The INI file itself is always the first attachment.
                String datei = null;
                ArrayList<String> dateien = new ArrayList<>();
                assert iniFilePath != null;
                dateien.add(iniFilePath.toString());

                for (String line : lines) {
                    if (line.startsWith("DATEI")) {
                        // The path is the text after the last '=', so a path that itself contains
                        // '=' is cut short. datei keeps the last DATEI line and later starts the
                        // mail body; with no such line the body starts with "null". A missing
                        // DATEI or ANLAGE file throws out of doIni, and doTransfer mails a log and
                        // rethrows.
                        datei = line.substring(line.lastIndexOf("=") + 1);
                        if (new File(datei).exists()) {
                            dateien.add(datei);
                        } else {
                            throw new RuntimeException("Datei " + datei + " existiert nicht, Abbruch!");
                        }
                    }
                    if (line.startsWith("ANLAGE")) {
                        String anlage = line.substring(line.lastIndexOf("=") + 1);
                        dateien.add(anlage);
                        if (!new File(anlage).exists()) {
                            throw new RuntimeException("Anlage " + anlage + " existiert nicht, Abbruch!");
                        }
                    }

                }

                String newPxNr = pxNr;
                boolean multi = false;
                // In MULTI mode the customer number for the mail subject comes from the INI's
                // PXID= line, and the last such line wins.
                if ("MULTI".equals(pxNr)) {
                    multi = true;

                    for (String line : lines) {
                        if (line.startsWith("PXID=")) {
                            newPxNr = line.replace("PXID=", "");
                        }
                    }
                }

                String content = datei;
                VBox layout = Fx.getLayout(true);
                layout.getChildren().add(Fx.getLabel("Bitte geben Sie hier Ihren optionalen Abrechnungskommentar ein:", 20));
                TextArea kommentar = new TextArea();
                layout.getChildren().add(kommentar);
                primaryStage.setTitle((multi ? "Multimode" : "") + " - Abrechnungsdatei: " + iniFilePath);
                Button btn = new Button("Abrechnung senden");
                String finalIni = ini;
                String finalNewPxNr = newPxNr;
                // Sending waits for the button, so the user can first enter the comment that
                // follows the data file path in the body.
                btn.setOnAction(event -> {
                    try {
                        doSendAbrDatei(primaryStage, getSubjectAbrTransfer(finalNewPxNr, auth, false), content + "\r\n\r\n" + kommentar.getText(), dateien);

                    } catch (Exception ei) {
                        EmailSender.sendLogMail(getSubjectAbrTransfer(finalNewPxNr, auth, false) + " # FEHLER BEIM SENDEN", finalIni, ei);
                        primaryStage.setScene(Fx.getErrorScene(primaryStage, "FEHLER BEIM SENDEN DER ABRECHNUNGSDATEI!"));
                        primaryStage.show();

                        ei.printStackTrace();
                    }
                });
                layout.getChildren().add(btn);
                Scene scene = new Scene(layout, 800, 400);
                primaryStage.setScene(scene);
                primaryStage.show();

                // READY=1 is written back as soon as the screen is shown, before the user presses
                // send.
                List<String> replaced = lines
                        .stream()
                        .map(line -> line.replaceAll("READY=0", "READY=1"))
                        .collect(Collectors.toList());

                Files.write(iniFilePath, replaced);

            } else if (ini.contains("[DATEI]")) {


                // Same flow as [SENDEN] but only DATEIPFAD lines are collected, with no ANLAGE
                // handling and no MULTI mode.
                String datei = null;
                ArrayList<String> dateien = new ArrayList<>();
                assert iniFilePath != null;
                dateien.add(iniFilePath.toString());

                for (String line : lines) {
                    if (line.startsWith("DATEIPFAD")) {
                        datei = line.substring(line.lastIndexOf("=") + 1);
                        if (new File(datei).exists()) {
                            dateien.add(datei);
                        } else {
                            throw new RuntimeException("Datei " + datei + " existiert nicht, Abbruch!");
                        }
                    }
                }

                String content = datei;

                VBox layout = Fx.getLayout(true);
                layout.getChildren().add(Fx.getLabel("Bitte geben Sie hier Ihren optionalen Abrechnungskommentar ein:", 20));
                TextArea kommentar = new TextArea();
                layout.getChildren().add(kommentar);
                primaryStage.setTitle(" - Abrechnungsdatei: " + iniFilePath);
                Button btn = new Button("Abrechnung senden");
                String finalIni = ini;
                btn.setOnAction(event -> {
                    try {
                        doSendAbrDatei(primaryStage, getSubjectAbrTransfer(pxNr, auth, false), content + "\r\n\r\n" + kommentar.getText(), dateien);

                    } catch (Exception ei) {
                        EmailSender.sendLogMail(getSubjectAbrTransfer(pxNr, auth, false) + " # FEHLER BEIM SENDEN", finalIni, ei);
                        primaryStage.setScene(Fx.getErrorScene(primaryStage, "FEHLER BEIM SENDEN DER ABRECHNUNGSDATEI!"));
                        primaryStage.show();

                        ei.printStackTrace();
                    }
                });
                layout.getChildren().add(btn);
                Scene scene = new Scene(layout, 800, 400);
                primaryStage.setScene(scene);
                primaryStage.show();

                List<String> replaced = lines
                        .stream()
                        .map(line -> line.replaceAll("READY=0", "READY=1"))
                        .collect(Collectors.toList());

                Files.write(iniFilePath, replaced);

            } else {
                // Any other INI is mailed alone at once with no comment screen; the subject
                // carries [SOLO] and the body is just the INI path.
                ArrayList<String> dateien = new ArrayList<>();
                assert iniFilePath != null;
                dateien.add(iniFilePath.toString());
                primaryStage.setTitle(" - SOLO - Abrechnungsdatei: " + iniFilePath);
                try {
                    // doSendAbrDatei only starts the background task, so this catch covers setup
                    // errors; send failures reach the task's failed handler instead.
                    doSendAbrDatei(primaryStage, getSubjectAbrTransfer(pxNr, auth, true), iniFilePath.toString(), dateien);
                    primaryStage.show();

                } catch (Exception ei) {
                    EmailSender.sendLogMail(getSubjectAbrTransfer(pxNr, auth, true) + " # FEHLER BEIM SOLO SENDEN", iniFilePath.toString(), ei);
                    primaryStage.setScene(Fx.getErrorScene(primaryStage, "FEHLER BEIM SOLO SENDEN DER ABRECHNUNGSDATEI " + iniFilePath));
                    primaryStage.show();

                    ei.printStackTrace();
                }
            }

        }

    }

    /**
     * Builds a credit-check INI from a UTF-8 XML file by plain text search rather than an XML
     * parser, so each tag must open and close on the same line; otherwise indexOf returns -1 and
     * substring throws. Each offset is the length of its opening tag: "<KundeNachnameName1>" has
     * 20 characters. The birth date is converted from dd.MM.yyyy to yyyyMMdd, and a different
     * format makes LocalDate.parse throw. The result has [RECHNUNGSEMPFAENGER], so doIni sends it
     * to the online check with the amount from the config.
     */
    private String convertXml2Ini(String pxNr, String datei, String boniQuickEur) throws IOException {
        List<String> lines = Files.readAllLines(new File(datei).toPath(), StandardCharsets.UTF_8);
        StringWriter iniWriter = new StringWriter();
        iniWriter.append("[PRAXIS]").append("\n");
        iniWriter.append("PVS=BONIQUICK").append("\n");
        iniWriter.append("PXID=").append(pxNr).append("\n");
        iniWriter.append("VERSION=1.4").append("\n");
        iniWriter.append("[RECHNUNGSEMPFAENGER]").append("\n");
        String lastname = "";
        String firstname = "";
        String birthday = "";
        String street = "";
        String city = "";
        String zip = "";
        for (String line : lines) {
            if (line.contains("KundeNachnameName1"))
                lastname = line.substring(line.indexOf("<KundeNachnameName1>") + 20, line.indexOf("</KundeNachnameName1>"));
            if (line.contains("KundeVornameName2"))
                firstname = line.substring(line.indexOf("<KundeVornameName2>") + 19, line.indexOf("</KundeVornameName2>"));
            if (line.contains("KundeGeburtsdatum")) {
                String geburt = line.substring(line.indexOf("<KundeGeburtsdatum>") + 19, line.indexOf("</KundeGeburtsdatum>"));
                birthday = LocalDate.parse(geburt, DateTimeFormatter.ofPattern("dd.MM.yyyy")).format(DateTimeFormatter.ofPattern("yyyyMMdd"));
            }
            if (line.contains("KundeStraße"))
                street = line.substring(line.indexOf("<KundeStraße>") + 13, line.indexOf("</KundeStraße>"));
            if (line.contains("KundePLZ"))
                zip = line.substring(line.indexOf("<KundePLZ>") + 10, line.indexOf("</KundePLZ>"));
            if (line.contains("KundeOrt"))
                city = line.substring(line.indexOf("<KundeOrt>") + 10, line.indexOf("</KundeOrt>"));
        }
        iniWriter.append("LASTNAME=").append(lastname).append("\n");
        iniWriter.append("FIRSTNAME=").append(firstname).append("\n");
        iniWriter.append("TITLE=").append("\n");
        iniWriter.append("BIRTHDAY=").append(birthday).append("\n");
        iniWriter.append("SALUTATION=").append("\n");
        iniWriter.append("STREET=").append(street).append("\n");
        iniWriter.append("CITY=").append(city).append("\n");
        iniWriter.append("ZIP=").append(zip).append("\n");
        iniWriter.append("COUNTRY=").append("\n");
        iniWriter.append("[PATIENT]").append("\n");
        iniWriter.append("PATID=").append("\n");
        iniWriter.append("LASTNAME=").append("\n");
        iniWriter.append("FIRSTNAME=").append("\n");
        iniWriter.append("TITLE=").append("\n");
        iniWriter.append("BIRTHDAY=").append("\n");
        iniWriter.append("SALUTATION=").append("\n");
        iniWriter.append("STREET=").append("\n");
        iniWriter.append("CITY=").append("\n");
        iniWriter.append("ZIP=").append("\n");
        iniWriter.append("COUNTRY=").append("\n");
        iniWriter.append("VERSART=").append("\n");
        iniWriter.append("KKPAT=").append("\n");
        iniWriter.append("PATBERUF=").append("\n");
        iniWriter.append("[ARBEITGEBER_PATIENT]").append("\n");
        iniWriter.append("NAME=").append("\n");
        iniWriter.append("[RECHNUNG]").append("\n");
        iniWriter.append("WAEHRUNG=EURO").append("\n");
        iniWriter.append("BETRAG=").append(boniQuickEur).append("\n");
        iniWriter.append("[STATUS]").append("\n");
        iniWriter.append("ERRORLEVEL=0").append("\n");
        iniWriter.append("ERRORTEXT=").append("\n");
        iniWriter.append("READY=1").append("\n");

        String ini = iniWriter.toString();
        System.out.println("BoniQuick-INI:\n" + ini);
        return ini;
    }

    /**
     * Builds subjects like "[PX-FARC-ABR][nr][yyyy.MM.dd HH:mm][SOLO][key]", where [SOLO] appears
     * only for solo sends; error log subjects reuse it as a prefix.
     */
    private String getSubjectAbrTransfer(String pxNr, String auth, boolean solo) {
        return (new StringBuilder()
                .append("[PX-FARC-ABR]")
                .append("[")
                .append(pxNr)
                .append("]")
                .append("[")
                .append(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm")))
                .append("]")
                .append((solo ? "[SOLO]" : ""))
                .append("[")
                .append(auth)
                .append("]")
                .toString());
    }

    /**
     * call runs on a new background thread, while the succeeded and failed handlers run on the
     * JavaFX thread. Because this method itself runs on the JavaFX thread, the wait scene set at
     * its end is always in place before either handler replaces it. In call, a failed send mails a
     * log and rethrows, so the task ends FAILED and the error scene appears.
     */
    public static void doSendAbrDatei(Stage primaryStage, String subject, String content, ArrayList<String> atts) {

        // Erstelle einen Task, der den länger andauernden Prozess asynchron ausführt
        Task<Void> task = new Task<>() {
            {
                // The initializer block registers both handlers before the task is started.
                setOnSucceeded(event -> {
                    // Wechsle zurück zur JavaFX Application Thread, um die Scene zu setzen
                    primaryStage.setScene(Fx.getSuccessScene(primaryStage));
                });
                setOnFailed(event -> primaryStage.setScene(Fx.getErrorScene(primaryStage, "FEHLER BEIM SENDEN DER DATEI!")));
            }

            @Override
            protected Void call() {
                try {
                    EmailSender.sendAbrMail(subject, content, atts);

                } catch (Exception e) {
                    EmailSender.sendLogMail(" # FEHLER Task PX CLIENT", e.getMessage(), e);
                    throw new RuntimeException(e);
                }
                return null;
            }
        };

        // Starte den Task in einem Hintergrund-Thread
        Thread taskThread = new Thread(task);
        taskThread.start();

        // Setze die Warte-Scene direkt nach dem Starten des Tasks
        primaryStage.setScene(Fx.getWaitScene(primaryStage));
    }

    /**
     * Opens a modal window that blocks the caller through showAndWait until the user presses OK or
     * closes it.
     */
    public void showErrorDialog(String errorMessage) {
        Stage errorStage = new Stage();
        errorStage.initModality(Modality.APPLICATION_MODAL); // Modal window
        errorStage.setTitle("Fehler");
        Label label = new Label(errorMessage);
        Button closeButton = new Button("OK");
        closeButton.setOnAction(event -> errorStage.close());

        VBox layout = new VBox(10, label, closeButton);
        layout.setStyle("-fx-padding: 10;");
        errorStage.setScene(new Scene(layout, 300, 150));
        errorStage.showAndWait(); // Wait until the dialog is closed
    }
}
