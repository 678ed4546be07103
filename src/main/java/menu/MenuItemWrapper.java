/*
 * Presents a platform MenuItem through a wrapper that holds no item state of its own. Every read
 * comes from the wrapped item and every change is made on it, so the wrapper and the item it wraps
 * never disagree. Setters hand back the wrapper rather than the wrapped item, so a chain such as
 * item.setTitle(t).setVisible(false) stays on it. The submenu is the one result that is changed on
 * the way out: it is passed through MenuWrapper.wrapSubMenu together with the stored context.
 */
package menu;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.BlendMode;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

/**
 * The item a {@link MenuWrapper} hands out: forwards every call to the wrapped item. The setters
 * return this wrapper and the submenu comes back wrapped, so callers stay on the wrappers.
 */
class MenuItemWrapper implements MenuItem {
    /**
     * Used only when a submenu is fetched, where it is passed on to MenuWrapper.wrapSubMenu; the
     * item calls never use it.
     */
    private final Context context;
    /**
     * The item every call goes to; it is set once and never replaced, so one wrapper always stands
     * for the same item.
     */
    private final MenuItem wrapped;

    /**
     * Neither argument is checked; a null item fails with NullPointerException at the first
     * forwarded call.
     */
    MenuItemWrapper(Context context, MenuItem item) {
        this.context = context;
        this.wrapped = item;
    }

    @Override
    public int getItemId() {
        return wrapped.getItemId();
    }

    @Override
    public int getGroupId() {
        return wrapped.getGroupId();
    }

    @Override
    public int getOrder() {
        return wrapped.getOrder();
    }

    /**
     * Returning this instead of the wrapped item's own return value keeps chained setters on the
     * wrapper; every setter below that returns MenuItem follows the same pattern.
     */
    @Override
    public MenuItem setTitle(CharSequence title) {
        wrapped.setTitle(title);
        return this;
    }

    @Override
    public MenuItem setTitle(int title) {
        wrapped.setTitle(title);
        return this;
    }

    @Override
    public CharSequence getTitle() {
        return wrapped.getTitle();
    }

    @Override
    public MenuItem setTitleCondensed(CharSequence title) {
        wrapped.setTitleCondensed(title);
        return this;
    }

    @Override
    public CharSequence getTitleCondensed() {
        return wrapped.getTitleCondensed();
    }

    @Override
    public MenuItem setIcon(Drawable icon) {
        wrapped.setIcon(icon);
        return this;
    }

    @Override
    public MenuItem setIcon(int iconRes) {
        wrapped.setIcon(iconRes);
        return this;
    }

    @Override
    public Drawable getIcon() {
        return wrapped.getIcon();
    }

    @Override
    public MenuItem setIconTintList(ColorStateList tint) {
        wrapped.setIconTintList(tint);
        return this;
    }

    @Override
    public ColorStateList getIconTintList() {
        return wrapped.getIconTintList();
    }

    @Override
    public MenuItem setIconTintMode(PorterDuff.Mode tintMode) {
        wrapped.setIconTintMode(tintMode);
        return this;
    }

    @Override
    public PorterDuff.Mode getIconTintMode() {
        return wrapped.getIconTintMode();
    }

    @Override
    public MenuItem setIconTintBlendMode(BlendMode blendMode) {
        wrapped.setIconTintBlendMode(blendMode);
        return this;
    }

    @Override
    public BlendMode getIconTintBlendMode() {
        return wrapped.getIconTintBlendMode();
    }

    @Override
    public MenuItem setIntent(Intent intent) {
        wrapped.setIntent(intent);
        return this;
    }

    @Override
    public Intent getIntent() {
        return wrapped.getIntent();
    }

    @Override
    public MenuItem setShortcut(char numericChar, char alphaChar) {
        wrapped.setShortcut(numericChar, alphaChar);
        return this;
    }

    @Override
    public MenuItem setShortcut(char numericChar, char alphaChar, int numericModifiers,
            int alphaModifiers) {
        wrapped.setShortcut(numericChar, alphaChar, numericModifiers, alphaModifiers);
        return this;
    }

    @Override
    public MenuItem setNumericShortcut(char numericChar) {
        wrapped.setNumericShortcut(numericChar);
        return this;
    }

    @Override
    public MenuItem setNumericShortcut(char numericChar, int numericModifiers) {
        wrapped.setNumericShortcut(numericChar, numericModifiers);
        return this;
    }

    @Override
    public char getNumericShortcut() {
        return wrapped.getNumericShortcut();
    }

    @Override
    public int getNumericModifiers() {
        return wrapped.getNumericModifiers();
    }

    @Override
    public MenuItem setAlphabeticShortcut(char alphaChar) {
        wrapped.setAlphabeticShortcut(alphaChar);
        return this;
    }

    @Override
    public MenuItem setAlphabeticShortcut(char alphaChar, int alphaModifiers) {
        wrapped.setAlphabeticShortcut(alphaChar, alphaModifiers);
        return this;
    }

    @Override
    public char getAlphabeticShortcut() {
        return wrapped.getAlphabeticShortcut();
    }

    @Override
    public int getAlphabeticModifiers() {
        return wrapped.getAlphabeticModifiers();
    }

    @Override
    public MenuItem setCheckable(boolean checkable) {
        wrapped.setCheckable(checkable);
        return this;
    }

    @Override
    public boolean isCheckable() {
        return wrapped.isCheckable();
    }

    /**
     * Checkable state and any group rules are applied by the wrapped item; the wrapper adds no
     * rule of its own.
     */
    @Override
    public MenuItem setChecked(boolean checked) {
        wrapped.setChecked(checked);
        return this;
    }

    @Override
    public boolean isChecked() {
        return wrapped.isChecked();
    }

    @Override
    public MenuItem setVisible(boolean visible) {
        wrapped.setVisible(visible);
        return this;
    }

    @Override
    public boolean isVisible() {
        return wrapped.isVisible();
    }

    @Override
    public MenuItem setEnabled(boolean enabled) {
        wrapped.setEnabled(enabled);
        return this;
    }

    @Override
    public boolean isEnabled() {
        return wrapped.isEnabled();
    }

    /**
     * Answered by the wrapped item directly, so it can be true even when getSubMenu returns a
     * submenu that is not wrapped.
     */
    @Override
    public boolean hasSubMenu() {
        return wrapped.hasSubMenu();
    }

    /**
     * When the wrapped submenu is a WrappedSubMenu, each call makes a new SubMenuWrapper, so two
     * calls give two objects over one submenu. Any other submenu, or null, comes back as it is.
     */
    @Override
    public SubMenu getSubMenu() {
        return MenuWrapper.wrapSubMenu(context, wrapped.getSubMenu());
    }

    /**
     * The listener is registered on the wrapped item as given; the wrapper does not intercept
     * clicks.
     */
    @Override
    public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        wrapped.setOnMenuItemClickListener(listener);
        return this;
    }

    @Override
    public ContextMenu.ContextMenuInfo getMenuInfo() {
        return wrapped.getMenuInfo();
    }

    /**
     * The interface makes this one void, so unlike setShowAsActionFlags it cannot be chained.
     */
    @Override
    public void setShowAsAction(int actionEnum) {
        wrapped.setShowAsAction(actionEnum);
    }

    /**
     * Takes the same flags as setShowAsAction, but returns the wrapper so the call can be chained.
     */
    @Override
    public MenuItem setShowAsActionFlags(int actionEnum) {
        wrapped.setShowAsActionFlags(actionEnum);
        return this;
    }

    /**
     * The view is stored on the wrapped item, and getActionView returns whatever that item holds,
     * without wrapping it.
     */
    @Override
    public MenuItem setActionView(View view) {
        wrapped.setActionView(view);
        return this;
    }

    @Override
    public MenuItem setActionView(int resId) {
        wrapped.setActionView(resId);
        return this;
    }

    @Override
    public View getActionView() {
        return wrapped.getActionView();
    }

    @Override
    public MenuItem setActionProvider(ActionProvider actionProvider) {
        wrapped.setActionProvider(actionProvider);
        return this;
    }

    @Override
    public ActionProvider getActionProvider() {
        return wrapped.getActionProvider();
    }

    /**
     * Expand and collapse run on the wrapped item, the same object that setOnActionExpandListener
     * registers the listener on.
     */
    @Override
    public boolean expandActionView() {
        return wrapped.expandActionView();
    }

    @Override
    public boolean collapseActionView() {
        return wrapped.collapseActionView();
    }

    @Override
    public boolean isActionViewExpanded() {
        return wrapped.isActionViewExpanded();
    }

    @Override
    public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
        wrapped.setOnActionExpandListener(listener);
        return this;
    }

    @Override
    public MenuItem setContentDescription(CharSequence contentDescription) {
        wrapped.setContentDescription(contentDescription);
        return this;
    }

    @Override
    public CharSequence getContentDescription() {
        return wrapped.getContentDescription();
    }

    @Override
    public MenuItem setTooltipText(CharSequence tooltipText) {
        wrapped.setTooltipText(tooltipText);
        return this;
    }

    @Override
    public CharSequence getTooltipText() {
        return wrapped.getTooltipText();
    }
}
