/*
 * Two static helpers: one shows or hides an action mode menu item by its position, the other joins
 * three strings in order.
 */
package app.menu;

import androidx.appcompat.view.ActionMode;

public class ActionMenuUtils {

    /**
     * Shows or hides the item at the given position of the action mode's menu.
     */
    public static void setMenuItemVisible(ActionMode mode, int index, boolean visible) {
        mode.getMenu().getItem(index).setVisible(visible);
    }

    public static String concat(String first, String separator, String second) {
        return first + separator + second;
    }
}
