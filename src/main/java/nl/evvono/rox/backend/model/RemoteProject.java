/*
 * Project read by Gson with its number, name, status, descriptions and documentation entries. Each
 * document arrives wrapped in an entry that carries the id; getDocuments unwraps these entries.
 */
package nl.evvono.rox.backend.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class RemoteProject implements RemoteEntity {
    @SerializedName("id")
    private int mId;

    @SerializedName("project_number")
    private int mProjectNumber;

    @SerializedName("name")
    private String mName;

    @SerializedName("status")
    private String mStatus;

    @SerializedName("description")
    private List<RemoteProjectDescription> mDescriptions;

    @SerializedName("documentation")
    private List<RemoteProjectDocumentationPdf> mDocumentsSrc;

    @Override
    public int getId() {
        return mId;
    }

    public int getProjectNumber() {
        return mProjectNumber;
    }

    public String getName() {
        return mName;
    }

    public String getStatus() {
        return mStatus;
    }

    /**
     * Returns the deserialized list as is, which can be null when the JSON has no description
     * list, unlike getDocuments.
     */
    public List<RemoteProjectDescription> getDescriptions() {
        return mDescriptions;
    }

    /**
     * Builds a new list on each call from the wrapped entries, each stamped with its entry id; an
     * absent list gives an empty result.
     */
    public List<RemoteProjectDocumentation> getDocuments() {
        List<RemoteProjectDocumentation> out = new ArrayList<>();
        if (mDocumentsSrc != null)
            for (RemoteProjectDocumentationPdf entry : mDocumentsSrc)
                out.add(entry.getDocument());

        return out;
    }

}
