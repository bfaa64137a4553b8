/*
 * Wrapper that pairs a documentation object with an id held outside it.
 */
package nl.evvono.rox.backend.model;

import com.google.gson.annotations.SerializedName;

class RemoteProjectDocumentationPdf {

    @SerializedName("id")
    private int mId;

    @SerializedName("document_file_pdf")
    private RemoteProjectDocumentation mDocument;

    /**
     * Copies the wrapper id onto the document before returning it, which changes the document
     * object itself.
     */
    RemoteProjectDocumentation getDocument() {
        mDocument.setId(mId);
        return mDocument;
    }
}
