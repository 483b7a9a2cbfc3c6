/*
 * Collects document id and type pairs for later lookup by position, and keeps a separate count of
 * documents reported as not sent.
 */
package kz.quarador.manager.data;

import java.util.ArrayList;

public class ItemList {
    /**
     * Counts the documents that were not sent.
     */
    private int counter = 0;

    private ArrayList<ItemLine> items = new ArrayList<ItemLine>();

    public void addItem(int documentId, int docType) {
        items.add(new ItemLine(documentId, docType));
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

    /**
     * Only false increments the count; true leaves it unchanged.
     */
    public void incrementCounter(boolean sent) {
        if (!sent) {
            ++counter;
        }
    }

    /**
     * An inner, non-static class, so each ItemLine needs an enclosing ItemList. Only documentId
     * and docType are set here.
     */
    public class ItemLine {
        public String productId;

        public int lineId;
        public int documentId;
        public int docType;

        public ItemLine(int documentId, int docType) {
            this.documentId = documentId;
            this.docType = docType;
        }

    }
}
