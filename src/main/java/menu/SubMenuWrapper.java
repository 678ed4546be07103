/*
 * Adapts a WrappedSubMenu to the platform SubMenu interface by forwarding each call to it. Setters
 * return this wrapper rather than the inner menu, so chained calls keep going through the adapter.
 * getItem wraps the inner item with the inherited wrapMenuItem.
 */
package menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import menusupport.WrappedSubMenu;

class SubMenuWrapper extends MenuWrapper implements SubMenu {
    SubMenuWrapper(Context context, WrappedSubMenu subMenu) {
        super(context, subMenu);
    }

    public WrappedSubMenu getMenu() {
        // The cast relies on wrapped holding the WrappedSubMenu that the constructor passed to the
        // parent class.
        return (WrappedSubMenu) this.wrapped;
    }

    @Override // android.view.SubMenu
    public SubMenu setHeaderTitle(int titleRes) {
        getMenu().setHeaderTitle(titleRes);
        return this;
    }

    @Override // android.view.SubMenu
    public SubMenu setHeaderTitle(CharSequence title) {
        getMenu().setHeaderTitle(title);
        return this;
    }

    @Override // android.view.SubMenu
    public SubMenu setHeaderIcon(int iconRes) {
        getMenu().setHeaderIcon(iconRes);
        return this;
    }

    @Override // android.view.SubMenu
    public SubMenu setHeaderIcon(Drawable icon) {
        getMenu().setHeaderIcon(icon);
        return this;
    }

    @Override // android.view.SubMenu
    public SubMenu setHeaderView(View view) {
        getMenu().setHeaderView(view);
        return this;
    }

    @Override // android.view.SubMenu
    public void clearHeader() {
        getMenu().clearHeader();
    }

    @Override // android.view.SubMenu
    public SubMenu setIcon(int iconRes) {
        getMenu().setIcon(iconRes);
        return this;
    }

    @Override // android.view.SubMenu
    public SubMenu setIcon(Drawable icon) {
        getMenu().setIcon(icon);
        return this;
    }

    @Override // android.view.SubMenu
    public MenuItem getItem() {
        return wrapMenuItem(getMenu().getItem());
    }
}
