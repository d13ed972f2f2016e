// Stand-in for appcompat's CascadingMenuPopup submenu-hover Runnable (an anonymous class there):
// after the hover delay it closes the next shown menu and opens the hovered item's submenu.
package tasks;

import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

import app.bridge.LibraryAccess;

/**
 * Closes the next menu with immediate closing set, then opens an enabled hovered submenu, as in
 * appcompat; the constructor ignores its last argument.
 */
public final class MessageTask implements Runnable {
    private final Object hoverListener;
    private final Object nextInfo;
    private final MenuItem item;
    private final MenuBuilder menu;

    public MessageTask(Object hoverListener, Object nextInfo, MenuItem item, MenuBuilder menu, int kind) {
        this.hoverListener = hoverListener;
        this.nextInfo = nextInfo;
        this.item = item;
        this.menu = menu;
    }

    @Override
    public void run() {
        if (this.nextInfo != null) {
            Object popup = LibraryAccess.libraryValue(this.hoverListener, "target");
            try {
                LibraryAccess.libraryField(popup, "mShouldCloseImmediately").setBoolean(popup, true);
                ((MenuBuilder) LibraryAccess.libraryValue(this.nextInfo, "menu")).close(false);
                LibraryAccess.libraryField(popup, "mShouldCloseImmediately").setBoolean(popup, false);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        if (this.item.isEnabled() && this.item.hasSubMenu()) {
            this.menu.performItemAction(this.item, 0);
        }
    }
}
