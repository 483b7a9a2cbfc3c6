package kz.quarador.manager.data;

import java.util.ArrayList;

public class ItemList {
    /**
     * The counter is independent of the items list.
     */
    private int counter = 0;

    private ArrayList<ItemLine> items = new ArrayList<ItemLine>();

    public void addItem(int itemId, int qty) {
        items.add(new ItemLine(itemId, qty));
    }

    public ItemLine getItem(int position) {
        return items.get(position);
    }

    public int getCounter() {
        return counter;
    }

    public int getItemCount() {
        return items.size();
    }

    public void incrementCounter(boolean ctrlKeyPressed) {
        // Holding the control key skips the increment.
        if (!ctrlKeyPressed) {
            ++counter;
        }
    }

    /**
     * productId and lineId are not set by the constructor.
     */
    public class ItemLine {
        public String productId;

        public int lineId;
        public int itemId;
        public int qty;

        public ItemLine(int itemId, int qty) {
            this.itemId = itemId;
            this.qty = qty;
        }

    }
}
