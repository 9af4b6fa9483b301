package sh.lilith.lilithchat.common.page;

/**
 * Receives the index of the clicked menu item.
 */
public interface MenuPage$OnMenuItemClickListener {
    void onMenuItemClicked(int index);
}
