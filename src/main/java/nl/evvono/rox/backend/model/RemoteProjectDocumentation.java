package nl.evvono.rox.backend.model;

import com.google.gson.annotations.SerializedName;

/**
 * A project's document. The JSON gives its name and path; the id comes from the wrapping
 * RemoteProjectDocumentationPdf.
 */
public class RemoteProjectDocumentation implements RemoteEntity {

    private transient int mId;

    @SerializedName("name")
    private String mName;

    @SerializedName("path")
    private String mPath;

    @Override
    public int getId() {
        return mId;
    }

    void setId(int id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public String getPath() {
        return mPath;
    }
}
