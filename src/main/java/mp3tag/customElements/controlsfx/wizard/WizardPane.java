package mp3tag.customElements.controlsfx.wizard;

/**
 * One page of a {@link Wizard}, ControlsFX's {@link org.controlsfx.dialog.WizardPane}.
 */
public class WizardPane extends org.controlsfx.dialog.WizardPane {
}
