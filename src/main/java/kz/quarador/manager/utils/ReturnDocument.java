/*
 * Holds one return document in memory: header fields, the organizations to choose from, and the
 * product lines. It is loaded from AmilDatabase by loadById and written back by save; each of
 * these, and the constructor, opens and releases the database. The setters, removeLine and
 * updateLine set modified to flag unsaved edits. Assigning the public fields directly, addLine and
 * loadById leave the flag unchanged.
 */
package kz.quarador.manager.utils;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import kz.quarador.manager.R;
import kz.quarador.manager.data.AmilDatabase;

public class ReturnDocument {
    /**
     * An immutable row from the organizations table.
     */
    public static class Organization {
        public final int id;
        public final String code;
        public final String name;

        public Organization(int id, String code, String name) {
            this.id = id;
            this.code = code;
            this.name = name;
        }
    }

    /**
     * This is a non-static inner class, so each line belongs to a document. Here lines are created
     * only by addLine.
     */
    public class ReturnLine {
        public String productId;
        public String productName;
        public Float price;
        public Float quantity;
        public int returnReason;
    }

    /**
     * This starts false. addLineAndMark can also clear it, because it assigns its argument rather
     * than setting true.
     */
    private boolean modified = false;
    public int id;
    public int state;
    public int type;
    public String clientId;
    public String clientName;
    /**
     * A position in organizations, not an organization id. getOrganizationId and
     * getOrganizationName both read through it.
     */
    public int organizationIndex = 0;
    public ArrayList<Organization> organizations;
    public Date docDate;
    public Date requestDate;
    /**
     * Each new object gets a fresh random GUID. loadById replaces it only when the stored guid is
     * non-null.
     */
    public String guid = UUID.randomUUID().toString();
    public String description;
    public int returnReason;
    private ArrayList<ReturnLine> lines = new ArrayList<>();

    /**
     * Loads every organization from the database. When the table is empty, a single placeholder
     * with id 0 is added, so index 0 is always valid for the getters.
     */
    public ReturnDocument() {
        AmilDatabase db = AmilDatabase.getInstance();
        db.open();
        Cursor cursor = db.getOrganizations();
        organizations = new ArrayList<>();

        if (cursor.moveToFirst()) {
            int idCol = cursor.getColumnIndex("_id");
            int codeCol = cursor.getColumnIndex("code");
            int nameCol = cursor.getColumnIndex("name");
            do {
                organizations.add(new Organization(cursor.getInt(idCol), cursor.getString(codeCol), cursor.getString(nameCol)));
            } while (cursor.moveToNext());
        } else {
            organizations.add(new Organization(0, "", "Тестовая организация"));
        }

        cursor.close();
        db.release();
    }

    /**
     * Returns a string resource id. The checks use the documentType argument, not the type field.
     * Types other than 0 and 1 pass without checks. Types 0 and 1 need a client, and type 1 also
     * needs at least one line, each with a product and a non-zero quantity. Example: type 1 with a
     * single line of quantity 0 gives result_error_nomenkatura_qty.
     */
    public int validate(int documentType) {
        if(documentType !=0 && documentType !=1){
            return R.string.result_ok;
        }

        if (clientId == null) {
            return R.string.result_error_client;
        }

        if (documentType == 1) {
            if (lines.isEmpty()) {
                return R.string.result_error_nomenkatura;
            }

            for (ReturnLine line : lines) {
                if (line.productId == null) {
                    return R.string.result_error_nomenkatura;
                }

                // The quantity is unboxed from Float and compared with exactly zero.
                if (line.quantity == 0) {
                    return R.string.result_error_nomenkatura_qty;
                }
            }
        }

        return R.string.result_ok;
    }

    /**
     * Returns the first line for the product, or null if there is none. The id argument must not
     * be null.
     */
    public ReturnLine findLineByProduct(String id) {
        for (ReturnLine line : lines) {
            if (id.equals(line.productId)) {
                return line;
            }
        }
        return null;
    }

    public ReturnLine addLine(String productId, String productName, Float price, Float quantity, int returnReason) {
        ReturnLine line = new ReturnLine();
        line.productId = productId;
        line.productName = productName;
        line.price = price;
        line.quantity = quantity;
        line.returnReason = returnReason;
        lines.add(line);
        return line;
    }

    public ReturnLine addLineAndMark(String productId, String productName, Float price, Float quantity, int returnReason, boolean markAsModified) {
        ReturnLine line = addLine(productId, productName, price, quantity, returnReason);
        modified = markAsModified;
        return line;
    }

    public ArrayList<ReturnLine> getLines() {
        return lines;
    }

    public ReturnLine getLine(int index) {
        return lines.get(index);
    }

    public int getOrganizationId() {
        return organizations.get(organizationIndex).id;
    }

    public String getOrganizationName() {
        return organizations.get(organizationIndex).name;
    }

    /**
     * Sums price × quantity in float and then rounds to cents. Example: 12.5 × 3 + 0.333 × 1 =
     * 37.833, which becomes 3783.3, rounds to 3783, and is returned as 37.83.
     */
    public float getTotal() {
        float total = 0;
        for (ReturnLine line : lines) {
            total = total + line.price * line.quantity;
        }
        total = Math.round(total*100);
        return (float) (total/(double)100);
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * Fills this object and returns it. If no header row is found, the fields stay unchanged.
     * Lines are appended to any already present, so loading should start from an object without
     * lines.
     */
    public ReturnDocument loadById(int id) {
        AmilDatabase db = AmilDatabase.getInstance();
        db.open();
        ReturnDocument doc = this;
        Cursor cursor = db.getDocumentHeader(id);
        if (cursor.moveToFirst()) {
            doc.id = cursor.getInt(cursor.getColumnIndex("_id"));
            doc.state = cursor.getInt(cursor.getColumnIndex("doc_state"));
            doc.type = cursor.getInt(cursor.getColumnIndex("doc_type"));
            doc.returnReason = cursor.getInt(cursor.getColumnIndex("return_reason"));
            // selectOrganization keeps the current index when the stored id is not in the list.
            doc.selectOrganization(cursor.getInt(cursor.getColumnIndex("organization_id")));
            doc.clientId = cursor.getString(cursor.getColumnIndex("client_id"));
            doc.clientName = cursor.getString(cursor.getColumnIndex("name"));
            // Dates are stored as epoch milliseconds. java.sql.Date is a subclass of Date, so it
            // fits the fields.
            doc.docDate = new java.sql.Date(cursor.getLong(cursor.getColumnIndex("doc_date")));
            doc.requestDate = new java.sql.Date(cursor.getLong(cursor.getColumnIndex("request_date")));
            doc.description = cursor.getString(cursor.getColumnIndex("description"));
            if (cursor.getString(cursor.getColumnIndex("guid")) != null){
                doc.guid = cursor.getString(cursor.getColumnIndex("guid"));
            }

            Cursor detailsCursor = db.getDocumentDetails(id);
            if (detailsCursor.moveToFirst()) {
                do {
                    doc.addLine(
                            detailsCursor.getString(detailsCursor.getColumnIndex("product_id")),
                            detailsCursor.getString(detailsCursor.getColumnIndex("name")),
                            detailsCursor.getFloat(detailsCursor.getColumnIndex("price")),
                            detailsCursor.getFloat(detailsCursor.getColumnIndex("qty")),
                            detailsCursor.getInt(detailsCursor.getColumnIndex("return_reason"))
                    );
                } while (detailsCursor.moveToNext());
            }
            detailsCursor.close();
        }

        cursor.close();
        db.release();
        return doc;
    }

    public void removeLine(int index) {
        lines.remove(index);
        modified = true;
    }

    /**
     * Passes on the database's success result and does not reset modified.
     */
    public boolean save() {
        AmilDatabase db = AmilDatabase.getInstance();
        db.open();
        boolean ok = db.saveDocument(this);
        db.release();
        return ok;
    }

    /**
     * The last matching entry wins, and no match leaves the index unchanged. Unlike the setters
     * below, this does not set modified.
     */
    public void selectOrganization(int organizationId) {
        for (int i = 0; i < organizations.size(); ++i) {
            if (organizations.get(i).id == organizationId) {
                organizationIndex = i;
            }
        }
    }

    public void setClient(String id, String name) {
        clientId = id;
        clientName = name;
        modified = true;
    }

    public void setDescription(String desc) {
        description = desc;
        modified = true;
    }

    /**
     * The index must be a valid position in organizations, because the returned name is looked up
     * with it.
     */
    public String setOrganizationIndex(int index) {
        organizationIndex = index;
        modified = true;

        return getOrganizationName();
    }

    /**
     * The product must already have a line. Otherwise findLineByProduct returns null and the
     * assignment fails.
     */
    public void updateLine(String productId, float quantity, int returnReason) {
        ReturnLine line = findLineByProduct(productId);
        line.quantity = quantity;
        line.returnReason = returnReason;
        modified = true;
    }

    public void setRequestDate(Date date) {
        requestDate = date;
        modified = true;
    }

    public void setReturnReason(int returnReason) {
        this.returnReason = returnReason;
        modified = true;
    }
}
