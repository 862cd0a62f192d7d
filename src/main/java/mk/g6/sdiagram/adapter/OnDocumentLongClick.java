/*
 * Callbacks for a tap or a long press on a document row.
 */
package mk.g6.sdiagram.adapter;

import mk.g6.sdiagram.model.DocumentFile;

public interface OnDocumentLongClick {
    void onDocLongClick(DocumentFile document);
    void onDocClick(DocumentFile document);
}
