/*
 * Adapts a WrappedMenu to the platform Menu interface by passing each call to it and wrapping what
 * comes back. Items become MenuItemWrapper objects, and submenus become SubMenuWrapper objects
 * when they are WrappedSubMenu instances. No wrappers are cached, so each add, findItem or getItem
 * call builds a new wrapper around the item it returns. The shared context is passed down so that
 * nested submenus are wrapped the same way.
 */
package menu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import menusupport.WrappedMenu;
import menusupport.WrappedSubMenu;

/**
 * Exposes a WrappedMenu through the platform Menu interface, forwarding every call to the wrapped
 * menu. Items and submenus it hands out are wrapped in turn.
 */
class MenuWrapper implements Menu {
    /**
     * Handed to every item and submenu wrapper made here, so all of them share it.
     */
    final Context context;
    /**
     * All menu state lives here; the wrapper only translates results.
     */
    final WrappedMenu wrapped;

    MenuWrapper(Context context, WrappedMenu menu) {
        this.context = context;
        this.wrapped = menu;
    }

    /** @return a wrapper of the given item that forwards to it, or null for no item */
    MenuItem wrapMenuItem(MenuItem item) {
        // A new wrapper is made on every call. findItem(5) called twice gives two objects that
        // compare unequal, because MenuItemWrapper does not override equals, even though both wrap
        // the same item.
        return item == null ? null : new MenuItemWrapper(context, item);
    }

    /** @return a wrapper of the given submenu where it is a WrappedSubMenu, else the submenu */
    static SubMenu wrapSubMenu(Context context, SubMenu subMenu) {
        // Static so that MenuItemWrapper.getSubMenu can use it without a menu instance; a null
        // submenu fails the instanceof test and is returned as null.
        if (subMenu instanceof WrappedSubMenu) {
            return new SubMenuWrapper(context, (WrappedSubMenu) subMenu);
        }
        return subMenu;
    }

    @Override
    public MenuItem add(CharSequence title) {
        // A null from the wrapped add passes through as null rather than as a wrapper.
        return wrapMenuItem(wrapped.add(title));
    }

    @Override
    public MenuItem add(int titleRes) {
        return wrapMenuItem(wrapped.add(titleRes));
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        return wrapMenuItem(wrapped.add(groupId, itemId, order, title));
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        return wrapMenuItem(wrapped.add(groupId, itemId, order, titleRes));
    }

    @Override
    public SubMenu addSubMenu(CharSequence title) {
        return wrapSubMenu(context, wrapped.addSubMenu(title));
    }

    @Override
    public SubMenu addSubMenu(int titleRes) {
        return wrapSubMenu(context, wrapped.addSubMenu(titleRes));
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
        return wrapSubMenu(context, wrapped.addSubMenu(groupId, itemId, order, title));
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
        return wrapSubMenu(context, wrapped.addSubMenu(groupId, itemId, order, titleRes));
    }

    @Override
    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller,
            Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems) {
        // The out array is passed through untouched, so items the wrapped menu stores in it stay
        // as it gave them and are not wrapped, unlike the results of findItem or getItem.
        return wrapped.addIntentOptions(
                groupId, itemId, order, caller, specifics, intent, flags, outSpecificItems);
    }

    @Override
    public void removeItem(int id) {
        // The item is removed from the wrapped menu only; a wrapper already handed out for it
        // still forwards to that item.
        wrapped.removeItem(id);
    }

    @Override
    public void removeGroup(int groupId) {
        wrapped.removeGroup(groupId);
    }

    @Override
    public void clear() {
        wrapped.clear();
    }

    @Override
    public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
        wrapped.setGroupCheckable(group, checkable, exclusive);
    }

    @Override
    public void setGroupVisible(int group, boolean visible) {
        wrapped.setGroupVisible(group, visible);
    }

    @Override
    public void setGroupEnabled(int group, boolean enabled) {
        wrapped.setGroupEnabled(group, enabled);
    }

    @Override
    public void setGroupDividerEnabled(boolean groupDividerEnabled) {
        wrapped.setGroupDividerEnabled(groupDividerEnabled);
    }

    @Override
    public boolean hasVisibleItems() {
        return wrapped.hasVisibleItems();
    }

    @Override
    public MenuItem findItem(int id) {
        // Gives null, not a wrapper, when the wrapped menu finds no item with this id.
        return wrapMenuItem(wrapped.findItem(id));
    }

    @Override
    public int size() {
        return wrapped.size();
    }

    @Override
    public MenuItem getItem(int index) {
        // An index out of range is handled by the wrapped menu; the wrapper adds no check.
        return wrapMenuItem(wrapped.getItem(index));
    }

    @Override
    public void close() {
        wrapped.close();
    }

    @Override
    public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
        // Shortcut and identifier actions run entirely in the wrapped menu, with no item wrapper
        // involved.
        return wrapped.performShortcut(keyCode, event, flags);
    }

    @Override
    public boolean isShortcutKey(int keyCode, KeyEvent event) {
        return wrapped.isShortcutKey(keyCode, event);
    }

    @Override
    public boolean performIdentifierAction(int id, int flags) {
        return wrapped.performIdentifierAction(id, flags);
    }

    @Override
    public void setQwertyMode(boolean isQwerty) {
        wrapped.setQwertyMode(isQwerty);
    }
}
