/**
 * A screen's list of text rows, with a title, a type, a selected row and a scroll offset; select
 * moves the selection and shifts the scroll so the chosen row stays inside the visible window.
 */
public final class Menu {
    public Menu parent;
    public Menu next;
    public String title;
    public String[] items;
    public int selected;
    public int type;
    public int flags = 3;
    public int scroll;
    public int action = -1;
    public int promoIndex = -1;
    public boolean fixedParent;

    public Menu(String title, String[] items, int type) {
        this.title = title;
        this.items = items;
        this.type = type;
    }

    public final int size() {
        return items.length;
    }

    public final void setSelectedText(String value) {
        items[selected] = value;
    }

    /**
     * Keeps the selected row within the visible window of GameEngine.visibleItems rows, scrolling as
     * little as needed.
     */
    public final void select(int idx) {
        selected = idx;
        if (idx < scroll) {
            scroll = idx;
        } else if (idx > scroll + GameEngine.visibleItems - 1) {
            // With 5 visible rows and scroll 0, selecting row 7 gives scroll 7 - 5 + 1 = 3, so
            // rows 3 to 7 show with row 7 last.
            scroll = Math.max(0, idx - GameEngine.visibleItems + 1);
        }
    }
}
