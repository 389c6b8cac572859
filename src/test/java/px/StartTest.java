/*
 * Checks the client's first screens: the messages for a missing or empty px.cnf, and the choice
 * between several customer numbers. texts and click, which MailTest uses too, read and press nodes
 * by style class on the JavaFX thread.
 */
package px;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static px.TestSupport.onFx;
import static px.TestSupport.start;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;

class StartTest {

    static List<String> texts(Stage stage, String styleClass) throws Exception {
        // Every node found is cast to Labeled, so only style classes of labels and buttons may be
        // passed.
        return onFx(() -> stage.getScene().getRoot().lookupAll(styleClass).stream()
                .map(node -> ((Labeled) node).getText()).collect(Collectors.toList()));
    }

    static void click(Stage stage, String text) throws Exception {
        onFx(() -> {
            for (Node node : stage.getScene().getRoot().lookupAll(".button"))
                if (text.equals(((Button) node).getText()))
                    ((Button) node).fire();
            return null;
        });
    }

    @Test
    void startUpChecksNameTheConfigurationFile() throws Exception {
        String path = new File("px.cnf").getAbsolutePath();
        // With no px.cnf the whole scene is one Label naming the absolute path of px.cnf in the
        // working directory.
        Label missing = (Label) start(null).getScene().getRoot();
        assertTrue(missing.getText().contains(path + "\nkonnte nicht gefunden werden!"), missing.getText());

        // An empty file gets its own message for the same path.
        Label empty = (Label) start("").getScene().getRoot();
        assertTrue(empty.getText().contains(path + "\nmuss noch mit Kundennummer und Schlüssel gefüllt werden!"), empty.getText());
    }

    @Test
    void severalCustomerNumbersEachGetAButtonAndTheChosenGoesOnToTheFileSend() throws Exception {
        // Customer numbers go comma-separated on the first line and the key on the second.
        Stage stage = start("1001,1002\nschluessel\n");
        assertEquals(List.of("1001", "1002"), texts(stage, ".button"));

        click(stage, "1002");
        assertEquals(" - Dateiversand", stage.getTitle());
        assertEquals(List.of("Datei auswählen und senden"), texts(stage, ".button"));
        assertEquals(1, onFx(() -> stage.getScene().getRoot().lookupAll(".text-area").size()));
    }
}
