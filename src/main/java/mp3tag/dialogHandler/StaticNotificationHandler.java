package mp3tag.dialogHandler;

import com.github.fsmeins.traynotification.animations.AnimationType;
import com.github.fsmeins.traynotification.notification.NotificationType;
import com.github.fsmeins.traynotification.notification.TrayNotification;

import javafx.util.Duration;

/**
 * Shows short-lived tray notifications that fade in and out.
 */
public class StaticNotificationHandler {

    /**
     * The method will create a notification to the user
     *
     * @param notificationType The notification type
     * @param title     The title of the notification
     * @param content   The content message of the notification
     * @param showAndDismissSeconds Seconds the notification is shown before it is dismissed
     */
    public static void createNotification(NotificationType notificationType, String title, String content, double showAndDismissSeconds) {
        TrayNotification tray = new TrayNotification();
        // When the tray reports it is already showing, the call does nothing and the notification
        // is dropped.
        if (!tray.isTrayShowing()) {
            tray.setTitle(title);
            tray.setMessage(content);
            tray.setNotificationType(notificationType);
            tray.setAnimationType(AnimationType.FADE);
            tray.showAndDismiss(Duration.seconds(showAndDismissSeconds));
        }
    }

    /**
     * The method will create a notification to the user
     *
     * @param notificationType The notification type
     * @param title     The title of the notification
     * @param content   The content message of the notification
     */
    public static void createNotification(NotificationType notificationType, String title, String content) {
        // 3.5 seconds is the default display time when the caller gives none.
        createNotification(notificationType, title, content, 3.5);
    }

}
