package menusupport;

import android.view.Menu;

/** A menu that a {@link menu.MenuWrapper} exposes through the platform Menu interface. */
public interface WrappedMenu extends Menu {
}
