/*
 * Delegates to views.setVisible, so what hiding the toolbar means is decided there.
 */
package toolbar

import androidx.appcompat.widget.Toolbar
import views.setVisible

/** Shows or removes a screen's toolbar. */
fun Toolbar.displayToolbar(display: Boolean) {
    setVisible(display)
}
