/*
 * Tests that SubMenuWrapper passes SubMenu and Menu calls on to the submenu it wraps, returns
 * itself from the chaining setters, and hands out wrappers for the items and submenus it returns.
 * A JDK dynamic proxy sits between the wrapper and a real Robolectric PopupMenu submenu and logs
 * each call into the shared calls list, so the test can check exactly which calls were passed on
 * and in what order. Effects are then checked by reading the inner submenu directly.
 */
package menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.PopupMenu;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import menusupport.WrappedSubMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SubMenuWrapperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();
    /**
     * The submenu's own item gets id 7 and title "Sub". The first test reads that id back through
     * the wrapped item, and the second expects "Sub" not to count among the inner menu's items.
     */
    private final SubMenu inner =
            new PopupMenu(context, new View(context)).getMenu().addSubMenu(0, 7, 0, "Sub");

    /** A WrappedSubMenu that records each call with its arguments and hands it on to the target. */
    private WrappedSubMenu recording(SubMenu target) {
        return (WrappedSubMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WrappedSubMenu.class}, (proxy, method, args) -> {
                    // No-argument methods such as clearHeader and getItem get null args and log
                    // their bare name. For example, setHeaderTitle("Title") logs
                    // "setHeaderTitle[Title]".
                    calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    Object result = method.invoke(target, args);
                    // Submenus returned by the target are proxied again, so the wrapper never
                    // receives the unrecorded object. Other results, such as the MenuItem from
                    // getItem, pass through as they are.
                    return result instanceof SubMenu ? recording((SubMenu) result) : result;
                });
    }

    @Test
    public void subMenuCallsReachTheWrappedSubMenuAndReturnTheWrapper() {
        SubMenuWrapper wrapper = new SubMenuWrapper(context, recording(inner));
        Drawable icon = new ColorDrawable(Color.RED);
        View header = new View(context);
        // Each setter must return the wrapper itself, not the proxied submenu that the inner call
        // gives back.
        assertSame(wrapper, wrapper.setHeaderTitle("Title"));
        assertSame(wrapper, wrapper.setHeaderTitle(android.R.string.ok));
        assertSame(wrapper, wrapper.setHeaderIcon(android.R.drawable.ic_menu_add));
        assertSame(wrapper, wrapper.setHeaderIcon(icon));
        assertSame(wrapper, wrapper.setHeaderView(header));
        wrapper.clearHeader();
        assertSame(wrapper, wrapper.setIcon(android.R.drawable.ic_menu_add));
        assertSame(wrapper, wrapper.setIcon(icon));
        MenuItem item = wrapper.getItem();
        // The log shows that each call reached the inner submenu exactly once, in order, with its
        // arguments unchanged.
        assertEquals(Arrays.asList("setHeaderTitle[Title]",
                "setHeaderTitle[" + android.R.string.ok + "]",
                "setHeaderIcon[" + android.R.drawable.ic_menu_add + "]",
                "setHeaderIcon[" + icon + "]", "setHeaderView[" + header + "]", "clearHeader",
                "setIcon[" + android.R.drawable.ic_menu_add + "]", "setIcon[" + icon + "]",
                "getItem"), calls);

        // The item comes back wrapped: another object that hands its calls on to the inner item.
        assertNotSame(inner.getItem(), item);
        // 7 is the id given to addSubMenu, so getItemId is answered by the inner item.
        assertEquals(7, item.getItemId());
        assertSame(item, item.setTitle("Renamed"));
        // setTitle on the wrapped item returns the wrapper, yet the new title lands on the inner
        // item.
        assertEquals("Renamed", inner.getItem().getTitle());
    }

    @Test
    public void menuCallsReachTheWrappedMenuAndHandOutWrappers() {
        SubMenuWrapper wrapper = new SubMenuWrapper(context, recording(inner));
        // Id 3 is used below to find the item and remove it again.
        MenuItem added = wrapper.add(0, 3, 0, "Item");
        assertTrue(added instanceof MenuItemWrapper);
        added.setEnabled(false);
        assertFalse(inner.findItem(3).isEnabled());
        assertTrue(wrapper.findItem(3) instanceof MenuItemWrapper);
        assertTrue(wrapper.addSubMenu("Nested") instanceof SubMenuWrapper);
        // The count is 2: "Item" and "Nested".
        assertEquals(2, wrapper.size());
        wrapper.removeItem(3);
        // Removing id 3 leaves only "Nested", now at index 0.
        assertEquals(1, inner.size());
        assertEquals("Nested", inner.getItem(0).getTitle());
    }
}
