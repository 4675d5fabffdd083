// Stand-in for the traynotification library (com.github.fsmeins.traynotification), written for this project.
package com.github.fsmeins.traynotification.notification;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;

/**
 * The kind of a notification, which gives it its icon and colour.
 */
public enum NotificationType {
    INFORMATION(FontAwesomeIcon.INFO_CIRCLE, "#2C7BE5"),
    NOTICE(FontAwesomeIcon.EXCLAMATION_CIRCLE, "#F0A30A"),
    SUCCESS(FontAwesomeIcon.CHECK_CIRCLE, "#2E9E4F"),
    ERROR(FontAwesomeIcon.TIMES_CIRCLE, "#D9363E");

    final FontAwesomeIcon icon;
    final String color;

    NotificationType(FontAwesomeIcon icon, String color) {
        this.icon = icon;
        this.color = color;
    }
}
