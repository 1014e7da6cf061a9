/*
 * Turns key presses on an image field into operations of that field's popup menu. getAction maps
 * the modifiers and key code to an action code, the switch runs the matching menu operation, and
 * only a recognised code consumes the event.
 */
package app.alumnos.importacion;

import com.midanix.components.AplImageField;
import com.midanix.components.misc.AbstractKeyHandler;

import java.awt.event.KeyEvent;

public class ImageKeyHandler extends AbstractKeyHandler {

    private final AplImageField image;

    public ImageKeyHandler(final AplImageField image) {
        this.image = image;
    }

    @Override public void keyPressed(final KeyEvent e) {
        // Códigos de acción devueltos por AbstractKeyHandler.getAction
        switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
            // Both -1 and any unmatched code return early, so the event stays unconsumed and other
            // listeners still receive it.
            case -1:
                return;
            case 33:
                image.getPopupMenu().insertImage();
                break;
            case 30:
                image.getPopupMenu().copy();
                break;
            case 31:
                image.getPopupMenu().paste();
                break;
            case 32:
                image.getPopupMenu().showImage();
                break;
            case 34:
                image.getPopupMenu().delete();
                break;
            case 35:
                image.getPopupMenu().originalSize();
                break;
            case 40:
                image.getPopupMenu().flattenImage();
                break;
            case 39:
                image.getPopupMenu().resizeImage();
                break;
            default:
                return;
        }
        // Reached only after a popup-menu operation has run.
        e.consume();
    }
}
