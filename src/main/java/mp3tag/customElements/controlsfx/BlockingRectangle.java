/*
 * Holds one shared overlay rectangle and its caption, and fades the overlay in or out on the
 * JavaFX application thread. Call init with the nodes after getInstance and before setTextProperty
 * or showBlockingRectangle, because both use those nodes. After a fade-out ends, the rectangle is
 * hidden and the caption is rebound to empty text.
 */
package mp3tag.customElements.controlsfx;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.util.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BlockingRectangle {
	private final Logger logger = LogManager.getLogger(BlockingRectangle.class);
	private static BlockingRectangle instance;
	private Rectangle blockingRectangle;
	private Text blockRectangleText;

	private BlockingRectangle() {
		// Singleton, use getInstance()
	}

	public static BlockingRectangle getInstance() {
		if (instance == null)
			instance = new BlockingRectangle();
		return instance;
	}

	/**
	 * Returns the shared instance so that init can be chained after getInstance.
	 */
	public BlockingRectangle init(Rectangle rectangle, Text text) {
		this.blockingRectangle = rectangle;
		this.blockRectangleText = text;
		return instance;
	}

	public void setTextProperty(SimpleStringProperty stringProperty) {
		// The caption follows the property until it is rebound, for example by a fade-out.
		this.blockRectangleText.textProperty().bind(stringProperty);
	}

	public void showBlockingRectangle(final boolean visible) {
		// Queued to the JavaFX thread, so callers on background threads can use it.
		Platform.runLater(() -> {
			logger.info("Set blocking rectangle to " + visible);
			blockRectangleText.setVisible(visible);
			// The rectangle must be visible before fading in for the animation to show. On a
			// fade-out it stays visible until the 500 ms fade has finished.
			if (visible)
				blockingRectangle.setVisible(true);
			FadeTransition ft = new FadeTransition(Duration.millis(500), blockingRectangle);
			ft.setFromValue(visible ? 0.0 : 1.0);
			ft.setToValue(visible ? 1.0 : 0.0);
			ft.setCycleCount(1);
			ft.setAutoReverse(false);

			ft.play();

			// Registered after play but on the same JavaFX thread, so it is in place before the
			// animation ends.
			ft.setOnFinished(event -> {
				if (!visible) {
					blockingRectangle.setVisible(false);
					blockRectangleText.textProperty().bind(new SimpleStringProperty(""));
				}
			});
		});
	}
}
