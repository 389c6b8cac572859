/*
 * Shared by all client tests. startAll runs once per JVM, and start writes px.cnf and runs
 * Main.start on a new Stage as if launched with command-line arguments. await polls a probe about
 * every 100 ms. onFx carries work onto the JavaFX thread and its result back. mail and awaitMail
 * read inboxes over IMAP. The working directory's px.cnf is one file, rewritten by every start.
 */
package px;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;

import com.sun.javafx.application.ParametersImpl;

import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * Starts JavaFX once, the stand-ins as processes of their own (GreenMail, stubs/CreditCheckServer.java),
 * starts the client as its users do and reads the mail that reached GreenMail.
 */
class TestSupport {

    /**
     * Set under the class lock before any start-up work, so startAll attempts start-up at most
     * once per JVM.
     */
    private static boolean started;

    static synchronized void startAll() throws Exception {
        if (started)
            return;
        started = true;
        // Platform.startup may run only once per JVM. Turning off implicit exit keeps the toolkit
        // alive when a test closes its last stage.
        Platform.startup(() -> Platform.setImplicitExit(false));
        // Uses the same java binary as the test JVM, falling back to java on the PATH.
        String java = ProcessHandle.current().info().command().orElse("java");
        // If the basedir property is unset, the concatenated paths begin with the text null.
        String basedir = System.getProperty("basedir");
        // GreenMail's test setup puts SMTP on 3025 and IMAP on 3143; authentication is off.
        process(3025, new ProcessBuilder(java, "-Dgreenmail.setup.test.smtp", "-Dgreenmail.setup.test.imap",
                "-Dgreenmail.hostname=127.0.0.1", "-Dgreenmail.auth.disabled", "-Dgreenmail.api.port=8096",
                "-jar", basedir + "/target/stubs/greenmail-standalone.jar"), basedir + "/target/greenmail.log");
        // The single-file source launcher runs the server straight from its source file; it
        // listens on 8099.
        process(8099, new ProcessBuilder(java, basedir + "/stubs/CreditCheckServer.java"), basedir + "/target/creditcheck.log");
        // process only waited for SMTP, so IMAP on 3143 is awaited here before any mail is read.
        await(() -> listening(3143));
    }

    private static void process(int port, ProcessBuilder builder, String log) throws Exception {
        // A port that already answers is taken as the service already running, e.g. from an
        // earlier run, and nothing is started.
        if (listening(port))
            return;
        Process process = builder.redirectErrorStream(true).redirectOutput(new File(log)).start();
        // Destroys the child when the test JVM shuts down, so its ports are free for the next run.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        await(() -> listening(port));
    }

    private static boolean listening(int port) {
        // A plain TCP connect; success means something is listening.
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static <T> T await(Callable<T> probe) throws Exception {
        for (int i = 0; i < 300; i++) {
            T value = probe.call();
            // Null and Boolean.FALSE both mean not yet, so a probe may return a value or a
            // boolean; anything else, TRUE included, ends the wait.
            if (value != null && !Boolean.FALSE.equals(value))
                return value;
            Thread.sleep(100);
        }
        // 300 tries with 100 ms sleeps make roughly 30 seconds, plus the time the probes take.
        throw new AssertionError("timed out");
    }

    static <T> T onFx(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        // Any Throwable, assertion errors included, is carried back through the future instead of
        // being lost on the FX thread.
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        // Blocks the caller for up to 30 seconds, and a failure on the FX thread comes back
        // wrapped in an ExecutionException. Called from the FX thread itself, it would wait on its
        // own queue until the timeout.
        return result.get(30, TimeUnit.SECONDS);
    }

    /** Writes px.cnf (none for null) into the working directory and starts the client with these arguments. */
    static Stage start(Main main, String cnf, String... args) throws Exception {
        startAll();
        Path cnfFile = Path.of("px.cnf");
        // Deleted first so that a null cnf really leaves no file behind from an earlier test.
        Files.deleteIfExists(cnfFile);
        if (cnf != null)
            Files.writeString(cnfFile, cnf);
        // Registers args as Main's getParameters(), a step Application.launch would take;
        // ParametersImpl is internal JavaFX API.
        ParametersImpl.registerParameters(main, new ParametersImpl(args));
        return onFx(() -> {
            // A Stage may only be created on the JavaFX thread.
            Stage stage = new Stage();
            main.start(stage);
            return stage;
        });
    }

    static Stage start(String cnf, String... args) throws Exception {
        return start(new Main(), cnf, args);
    }

    /** Subject, text and attachments (name, then content), lines ending in \n, of the first mail to this address whose subject holds the text. */
    static String mail(String address, String subjectPart) throws Exception {
        Store store = Session.getInstance(new Properties()).getStore("imap");
        // The address serves as both user name and password.
        store.connect("127.0.0.1", 3143, address, address);
        try {
            Folder inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_ONLY);
            for (Message message : inbox.getMessages()) {
                // Messages are checked in inbox order, and the first whose subject holds the text
                // is returned.
                if (message.getSubject().contains(subjectPart)) {
                    StringBuilder text = new StringBuilder(message.getSubject()).append('\n');
                    // Multipart bodies are taken part by part, which is how attachments appear
                    // with their file names.
                    if (message.getContent() instanceof Multipart multipart) {
                        for (int i = 0; i < multipart.getCount(); i++)
                            append(text, multipart.getBodyPart(i));
                    } else {
                        append(text, message);
                    }
                    return text.toString();
                }
            }
            return null;
        } finally {
            store.close();
        }
    }

    private static void append(StringBuilder text, Part part) throws Exception {
        // Only parts with a file name get the Anhang line, which the tests match.
        if (part.getFileName() != null)
            text.append("Anhang ").append(part.getFileName()).append('\n');
        // Decoded with the platform charset, with CRLF turned into \n so assertions can use plain
        // \n.
        text.append(new String(part.getInputStream().readAllBytes()).replace("\r\n", "\n")).append('\n');
    }

    static String awaitMail(String address, String subjectPart) throws Exception {
        return await(() -> {
            // Connection and folder errors count as not yet, so the poll goes on until the mail
            // arrives or await gives up.
            try {
                return mail(address, subjectPart);
            } catch (Exception e) {
                return null;
            }
        });
    }
}
