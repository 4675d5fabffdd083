package mp3tag.dialogHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import mp3tag.Controller;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public interface StaticAlertHandler {

  /**
   * Interface fields are implicitly public static final, so this logger is shared by every caller.
   */
  Logger logger = LogManager.getLogger(StaticAlertHandler.class);

  /**
   * Creates a simple alert. Used for Error, Warnings or simple infos
   *
   * @param alertType {@link Alert.AlertType} The type of the alert. WARNING ERROR INFORMATION..
   * @param title     final {@link String} The title of the alert.
   * @param header    final {@link String} A short description text. Displayed in the header of the alert.
   * @param content   final {@link String}[] The alert texts, shown as a list.
   */
  static void createAlert(final AlertType alertType, final String title, final String header, final String[] content) {
    final var alert = buildAlert(alertType, title, header, "", null);

    setContentAsListToAlert(content, alert);

    alert.showAndWait();
  }

  /**
   * Creates a alert with a custom message.
   * Uses the title for header.
   *
   * @param alertType {@link Alert.AlertType} The type of the alert. WARNING ERROR INFORMATION..
   * @param title     final {@link String} The title of the alert.
   * @param content   final {@link String} The alert text, concrete error message or the like.
   */
  static void createAlert(final AlertType alertType, final String title, final String content) {
    // The title doubles as the header, and the type's default buttons are kept.
    createAlert(alertType, title, title, content, null);
  }


  static @NotNull Alert getAlert(final AlertType alertType, final String title, final String header) {
    var alert = new Alert(alertType);
    alert.setTitle(title);
    alert.setHeaderText(header);
    return alert;
  }

  /**
   * @param alertType   {@link Alert.AlertType} The type of the alert. ERROR | WARNING | INFORMATION ..
   * @param title       final {@link String} The title of the alert.
   * @param header      final {@link String} A short description text. Displayed in the header of the alert.
   * @param content     final {@link String}[] The alert texts, shown as a list.
   * @param b1          final {@link ButtonType} replaces the first button of the alert.
   * @param b1_function {@link Runnable} Method call for button 1
   * @param b2          final {@link ButtonType} added as an additional button.
   * @param b2_function {@link Runnable} Method call for button 2
   * @param showCancel  final boolean to show the additional cancel button.
   * @return return an alert with buttons and a list
   */
  static Alert createAlertWithButtonsAndList(final AlertType alertType, final String title, final String header,
                                             final String[] content, final ButtonType b1, final Runnable b1_function,
                                             final ButtonType b2, final Runnable b2_function, final boolean showCancel) {
    final var alert = buildAlert(alertType, title, header, "", null);

    setContentAsListToAlert(content, alert);
    // This call already shows the alert and waits for it to close, so the returned alert has been
    // dismissed and the chosen button's action has run.
    addButtonsToAlert(b1, b1_function, b2, b2_function, showCancel, alert);

    return alert;
  }

  /**
   * Creates an alert with detail opt out.
   * This is useful when certain warnings should be suppressed by user.
   *
   * @param type           the type of the alert
   * @param title          alert title
   * @param headerText     alert header
   * @param message        alert message
   * @param optOutMessage  the text of the opt out checkbox
   * @param optOutAction   the action called with the checkbox state when it is toggled
   * @param buttonTypes    what button of the message
   */
  static Alert createAlertWithOptOut(final AlertType type, final String title, final String headerText,
                                     final String message, final String optOutMessage, Consumer<Boolean> optOutAction, final ButtonType... buttonTypes) {
    final Alert alert = buildAlert(type, title, headerText, "", null);

    // Applying CSS first makes the type's default graphic available to read before the pane that
    // holds it is replaced.
    alert.getDialogPane().applyCss();
    Node graphic = alert.getDialogPane().getGraphic();
    // The details button is created only when expandable content exists; overriding it puts the
    // opt-out checkbox where "Show details" would be.
    alert.setDialogPane(new DialogPane() {
      @Override
      protected Node createDetailsButton() {
        CheckBox optOut = new CheckBox();
        optOut.setText(optOutMessage);
        // Fires on every toggle with the new state, not only when the dialog closes.
        optOut.setOnAction(e -> optOutAction.accept(optOut.isSelected()));
        return optOut;
      }
    });
    // The new pane starts with no buttons, so only these are shown. With none passed, there is no
    // cancel button and the window cannot be closed.
    alert.getDialogPane().getButtonTypes().addAll(buttonTypes);
    alert.getDialogPane().setContentText(message);
    // Fool the dialog into thinking there is some expandable content
    // a Group won't take up any space if it has no children
    alert.getDialogPane().setExpandableContent(new Group());
    alert.getDialogPane().setExpanded(true);
    // Restore the original dialog graphic
    alert.getDialogPane().setGraphic(graphic);
    // Header and content belong to the dialog pane, so they are set again after the pane swap;
    // buildAlert's minimum height is also lost with the old pane.
    alert.setTitle(title);
    alert.setHeaderText(headerText);
    return alert;
  }

  /**
   * @param alertType   {@link Alert.AlertType} The type of the alert. ERROR | WARNING | INFORMATION ..
   * @param title       final {@link String} The title of the alert.
   * @param content     final {@link String} The alert text, concrete error message or the like.
   * @param b1          final {@link ButtonType} replaces the first button of the alert.
   * @param b1_function {@link Runnable} Method call for button 1
   * @param b2          final {@link ButtonType} added as an additional button.
   * @param b2_function {@link Runnable} Method call for button 2
   * @param showCancel  final boolean to show the additional cancel button.
   * @return returns an alert with customized buttons.
   */
  static Alert createAlertWithButtons(final AlertType alertType, final String title, final String content, final ButtonType b1,
                                      final Runnable b1_function, final ButtonType b2, final Runnable b2_function,
                                      final boolean showCancel) {

    final var alert = buildAlert(alertType, title, title, content, null);
    // As above, the alert is shown and answered inside this call; the caller gets an already
    // closed alert.
    addButtonsToAlert(b1, b1_function, b2, b2_function, showCancel, alert);

    return alert;
  }

  /**
   * Creates an exception alert with stacktrace
   *
   * @param title   String The title of the alert.
   * @param header  A short description text. Displayed in the header of the alert.
   * @param content The alert content, concrete error message or the like.
   * @param e       The exception whose stacktrace is shown.
   */
  static void createAlert(final String title, final String header, final String content, final Throwable e) {
    final var alert = buildAlert(AlertType.ERROR, title, header, content, null);

    // Create expandable Exception.
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    e.printStackTrace(pw);
    String exceptionText = sw.toString();

    Label label = new Label("The exception stacktrace was:");

    TextArea textArea = new TextArea(exceptionText);
    textArea.setEditable(false);
    textArea.setWrapText(true);

    textArea.setMaxWidth(Double.MAX_VALUE);
    textArea.setMaxHeight(Double.MAX_VALUE);
    // Lets the stack trace fill the expanded area when the dialog is resized.
    GridPane.setVgrow(textArea, Priority.ALWAYS);
    GridPane.setHgrow(textArea, Priority.ALWAYS);

    GridPane expContent = new GridPane();
    expContent.setMaxWidth(Double.MAX_VALUE);
    expContent.add(label, 0, 0);
    expContent.add(textArea, 0, 1);

    // Set expandable Exception into the dialog pane.
    alert.getDialogPane().setExpandableContent(expContent);

    alert.showAndWait();
  }

  static void createAlert(final String title, final String content, final Exception ex) {
    // Logged before showing, because showAndWait blocks until the user closes the dialog.
    logger.error(title + ": " + content, ex);
    // The title doubles as the header.
    createAlert(title, title, content, ex);
  }

  private static void createAlert(final AlertType alertType, final String title, final String header,
                                  final String content, final List<ButtonType> buttons) {
    final var alert = buildAlert(alertType, title, header, content, buttons);

    alert.showAndWait();
  }

  @NotNull
  private static Alert buildAlert(final AlertType alertType, final String title, final String header,
                                  final String content, List<ButtonType> buttons) {
    final var alert = getAlert(alertType, title, header);

    // Keeps the pane from shrinking below its preferred height so longer text is not clipped.
    alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
    alert.setContentText(content);

    // The alert's window exists once it is constructed, so the icon can be set before it is shown.
    final var stage = (Stage) alert.getDialogPane().getScene().getWindow();
    stage.getIcons().add(new Image(StaticAlertHandler.class.getResource("/images/icon_logo.png").toString()));

    // A null or empty list keeps the type's default buttons; otherwise the buttons are appended
    // rather than replacing them.
    if (buttons != null && buttons.size() > 0) {
      alert.getButtonTypes().addAll(buttons);
    }

    return alert;
  }

  private static void setContentAsListToAlert(final String[] content, final Alert alert) {
    final var vBox = new VBox();

    // An empty array shows an empty scroll area.
    for (final var s : content) {
      final var label = new Label("\u2022 " + s);
      label.setWrapText(true);
      label.setStyle("-fx-font-size: 10pt;    -fx-font-family: \"Segoe UI Semibold\";");
      vBox.getChildren().add(label);
    }

    vBox.setSpacing(10.0);

    final var scrollPane = new ScrollPane(vBox);
    scrollPane.setFitToWidth(true);
    // A fixed preferred size bounds the viewport, so long lists scroll instead of growing the
    // dialog.
    alert.getDialogPane().setPrefSize(500, 400);
    alert.getDialogPane().setContent(scrollPane);

    alert.setContentText("");
  }

  private static void addButtonsToAlert(ButtonType b1, Runnable b1_function, ButtonType b2, Runnable b2_function, boolean showCancel, Alert alert) {
    if (b1 != null) {
      // Replaces the type's first default button, so the alert type must supply at least one;
      // AlertType.NONE has none and this set would fail.
      alert.getButtonTypes().set(0, b1);
    }

    if (b2 != null) {
      alert.getButtonTypes().add(b2);
    }

    if (showCancel) {
      // CANCEL_CLOSE makes closing the window or pressing Escape select this button.
      alert.getButtonTypes().add(new ButtonType(Controller.resourceBundle.getString("customizeButtonCancel"), ButtonBar.ButtonData.CANCEL_CLOSE));
    }

    final Optional<ButtonType> result = alert.showAndWait();

    result.ifPresent(buttonType -> {
      // Buttons are compared by identity, so only the exact instances passed in trigger actions.
      // The cancel button, or b1 left null, runs nothing.
      if (buttonType == b1) {
        b1_function.run();
      } else if (buttonType == b2 && b2_function != null) {
        b2_function.run();
      }
    });
  }
}
