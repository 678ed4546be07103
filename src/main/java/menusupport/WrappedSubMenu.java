package menusupport;

import android.view.SubMenu;

/** A submenu that a {@code menu.SubMenuWrapper} exposes through the platform SubMenu interface. */
public interface WrappedSubMenu extends WrappedMenu, SubMenu {
}
