public final class Dialog {
    public Dialog parent;
    public Dialog nextSibling;
    public String title;
    public String[] items;
    public int selectedIndex;
    public int type;
    public int anchor = 3;
    public int scrollTop;
    public int maxVisible = -1;
    public int kind = -1;
    public boolean dismissable;

    public Dialog(String title, String[] items, int type) {
        this.title = title;
        this.items = items;
        this.type = type;
    }

    public final int itemCount() {
        return items.length;
    }

    public final void setSelectedItem(String value) {
        items[selectedIndex] = value;
    }

    /**
     * Keeps the selected row within the visible window of App.visibleRows rows, scrolling as
     * little as needed.
     */
    public final void select(int idx) {
        selectedIndex = idx;
        if (idx < scrollTop) {
            scrollTop = idx;
        } else if (idx > scrollTop + App.visibleRows - 1) {
            scrollTop = Math.max(0, idx - App.visibleRows + 1);
        }
    }
}
