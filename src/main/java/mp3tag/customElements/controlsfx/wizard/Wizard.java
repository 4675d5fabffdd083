package mp3tag.customElements.controlsfx.wizard;

import java.util.ResourceBundle;

/**
 * A wizard dialog (ControlsFX's {@link org.controlsfx.dialog.Wizard}) titled from the program's texts.
 * Every button of a page closes the wizard with that button as its result,
 * except previous and next, which move between the pages.
 */
public class Wizard extends org.controlsfx.dialog.Wizard {

    /**
     * Creates a wizard without owner.
     * @param bundle the texts in the language chosen for the wizard
     */
    public Wizard(ResourceBundle bundle) {
        super(null, bundle.getString("wizard.page1.title"));
    }
}
