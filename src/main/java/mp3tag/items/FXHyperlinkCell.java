/*
 * Cell factory for table columns holding Hyperlink values. Each cell shows its own Hyperlink
 * carrying the item's text, and clicking it hands that text to the controller to open as a
 * website.
 */
package mp3tag.items;

import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

import mp3tag.Controller;

public class FXHyperlinkCell<T> implements Callback<TableColumn<T, Hyperlink>, TableCell<T, Hyperlink>> {
    @Override
    public TableCell<T, Hyperlink> call(TableColumn<T, Hyperlink> arg) {


        //Set up the TableCell
        TableCell<T, Hyperlink> cell = new TableCell<>() {
            // One Hyperlink per cell, reused as the table recycles the cell for other rows.
            final private Hyperlink hyperlink = new Hyperlink();

            //Instance initializer
            {
                //On action open the linked website
                hyperlink.setOnAction(event -> {
                    // The item is read at click time, so a recycled cell opens the link it
                    // currently shows.
                    Hyperlink url = getItem();
                    Controller.openExternalWebsite(url.getText());
                });
            }

            @Override
            protected void updateItem(Hyperlink url, boolean empty) {
                super.updateItem(url, empty);
                // Empty rows drop the graphic so a recycled cell shows no stale link.
                if (empty) {
                    setGraphic(null);
                } else {
                    hyperlink.setText(url.getText());
                    setGraphic(hyperlink);
                }
            }

        };

        return cell;
    }
}
