/*
 * Builds scenes from two shared helpers: getLayout for the spacing and getLabel for wrapping text.
 * The wait scene adds a progress spinner, and the error and success scenes both go through
 * getClosingScene, whose button closes the stage passed in. Each scene is 800 by 400 pixels and is
 * returned, not shown.
 */
package px;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.Stage;

/**
 * Layouts and screens of the client's window.
 */
public class Fx {

    /**
     * The 20 in the constructor is the gap between children, and padded adds a 20-pixel margin on
     * every side.
     */
    public static VBox getLayout(boolean padded) {
        VBox layout = new VBox(20);
        if (padded)
            layout.setPadding(new Insets(20));
        return layout;
    }

    public static Label getLabel(String text, int fontSize) {
        Label label = new Label(text);
        label.setFont(Font.font(fontSize));
        // With wrapping, long error messages break into lines inside the 800-pixel scene instead
        // of being cut off.
        label.setWrapText(true);
        return label;
    }

    public static Scene getErrorScene(Stage primaryStage, String message) {
        // The message goes below a blank line, e.g. "FEHLER\n\nFEHLER BEIM SENDEN DER DATEI!",
        // which MailTest matches exactly.
        return getClosingScene(primaryStage, "FEHLER\n\n" + message);
    }

    public static Scene getSuccessScene(Stage primaryStage) {
        return getClosingScene(primaryStage, "Die Daten wurden erfolgreich gesendet.");
    }

    public static Scene getWaitScene(Stage primaryStage) {
        VBox layout = getLayout(true);
        layout.getChildren().addAll(getLabel("Bitte warten, die Daten werden gesendet ...", 20), new ProgressIndicator());
        return new Scene(layout, 800, 400);
    }

    private static Scene getClosingScene(Stage primaryStage, String text) {
        VBox layout = getLayout(true);
        Button btnClose = new Button("Schließen");
        // The handler holds on to the given stage and closes that window, not the scene.
        btnClose.setOnAction(event -> primaryStage.close());
        layout.getChildren().addAll(getLabel(text, 20), btnClose);
        return new Scene(layout, 800, 400);
    }
}
