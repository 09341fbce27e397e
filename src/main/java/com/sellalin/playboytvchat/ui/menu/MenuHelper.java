package com.sellalin.playboytvchat.ui.menu;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

/**
 * A popup menu anchored to a view: inflate a menu resource into it, set the callback that gets
 * the chosen item, then show it.
 */
public class MenuHelper {

    public interface MenuItemCallback {

        boolean onMenuItemSelected(MenuItem item);
    }

    private final PopupMenu popup;

    private MenuHelper(Context context, View anchor) {
        popup = new PopupMenu(context, anchor);
    }

    public static MenuHelper create(Context context, View anchor) {
        return new MenuHelper(context, anchor);
    }

    public void inflate(int menuRes) {
        popup.getMenuInflater().inflate(menuRes, popup.getMenu());
    }

    public void setCallback(final MenuItemCallback callback) {
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return callback.onMenuItemSelected(item);
            }
        });
    }

    public Menu getMenu() {
        return popup.getMenu();
    }

    public void show() {
        popup.show();
    }
}
