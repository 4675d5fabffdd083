package mp3tag.customElements.controlsfx;

/**
 * The loading overlay of the main window, ControlsFX's {@link org.controlsfx.control.MaskerPane}.
 */
public class MaskerPane extends org.controlsfx.control.MaskerPane {
}
