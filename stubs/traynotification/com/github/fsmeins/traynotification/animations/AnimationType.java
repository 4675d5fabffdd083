// Stand-in for the traynotification library (com.github.fsmeins.traynotification), written for this project.
package com.github.fsmeins.traynotification.animations;

import javafx.animation.FadeTransition;
import javafx.animation.Transition;
import javafx.scene.Node;
import javafx.util.Duration;

/**
 * How a notification appears and disappears.
 */
public enum AnimationType {
    /** Fades in and out. */
    FADE;

    private static final Duration ANIMATION_DURATION = Duration.millis(400);

    /**
     * @param node the content of the notification
     * @param show true for the appearing animation, false for the disappearing one
     * @return the animation, not yet played
     */
    public Transition createTransition(Node node, boolean show) {
        FadeTransition fade = new FadeTransition(ANIMATION_DURATION, node);
        fade.setFromValue(show ? 0 : 1);
        fade.setToValue(show ? 1 : 0);
        return fade;
    }
}
