/*
 * Holds an owning BaseActivity and an untyped list; iterating walks items directly, so
 * Iterator.remove changes items.
 */
package app.launch;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Iterator;

/** Lista iterable asociada a una actividad. */
public final class MenuItemList implements Iterable {
    public final AppCompatActivity owner;
    public final ArrayList items = new ArrayList();

    public MenuItemList(AppCompatActivity owner) {
        this.owner = owner;
    }

    @Override
    public final Iterator iterator() {
        return items.iterator();
    }
}
