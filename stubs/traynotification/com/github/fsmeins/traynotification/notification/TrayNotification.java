// Stand-in for the traynotification library (com.github.fsmeins.traynotification), written for this project.
package com.github.fsmeins.traynotification.notification;

import com.github.fsmeins.traynotification.animations.AnimationType;

import de.jensd.fx.glyphs.GlyphsDude;

import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

/**
 * A small always-on-top window at the bottom right corner of the screen that shows a title and a
 * message and closes itself after a while.
 */
public class TrayNotification {

    private static final double WIDTH = 360;
    private static final double SCREEN_MARGIN = 12;

    private String title = "";
    private String message = "";
    private NotificationType notificationType = NotificationType.INFORMATION;
    private AnimationType animationType = AnimationType.FADE;
    private Stage stage;

    /** @return true while this notification is on the screen */
    public boolean isTrayShowing() {
        return stage != null && stage.isShowing();
    }

    /** @param title the bold first line */
    public void setTitle(String title) {
        this.title = title;
    }

    /** @param message the text below the title */
    public void setMessage(String message) {
        this.message = message;
    }

    /** @param notificationType gives the icon and colour */
    public void setNotificationType(NotificationType notificationType) {
        this.notificationType = notificationType;
    }

    /** @param animationType how the notification appears and disappears */
    public void setAnimationType(AnimationType animationType) {
        this.animationType = animationType;
    }

    /**
     * Shows the notification and closes it after the given time. May be called from any thread.
     * @param dismissDelay how long the notification stays
     */
    public void showAndDismiss(Duration dismissDelay) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> showAndDismiss(dismissDelay));
            return;
        }
        Text icon = GlyphsDude.createIcon(notificationType.icon, "28px");
        icon.setFill(Color.web(notificationType.color));
        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px; -fx-text-fill: #222222;");
        Label messageLabel = new Label(message);
        messageLabel.setWrapText(true);
        messageLabel.setStyle("-fx-text-fill: #444444;");
        VBox texts = new VBox(4, titleLabel, messageLabel);
        HBox root = new HBox(14, icon, texts);
        root.setAlignment(Pos.CENTER_LEFT);
        root.setPadding(new Insets(12, 16, 12, 16));
        root.setPrefWidth(WIDTH);
        root.setStyle("-fx-background-color: white; -fx-border-color: " + notificationType.color
                + "; -fx-border-width: 0 0 0 6;");
        root.setOpacity(0);

        Scene scene = new Scene(root);
        scene.setFill(Color.TRANSPARENT);
        stage = new Stage(StageStyle.TRANSPARENT);
        stage.setAlwaysOnTop(true);
        stage.setScene(scene);
        stage.show();
        Rectangle2D screen = Screen.getPrimary().getVisualBounds();
        stage.setX(screen.getMaxX() - stage.getWidth() - SCREEN_MARGIN);
        stage.setY(screen.getMaxY() - stage.getHeight() - SCREEN_MARGIN);

        SequentialTransition animation = new SequentialTransition(
                animationType.createTransition(root, true),
                new PauseTransition(dismissDelay),
                animationType.createTransition(root, false));
        animation.setOnFinished(event -> stage.close());
        animation.play();
    }
}
