/*
 * Single project description, read by Gson from the project_description field.
 */
package nl.evvono.rox.backend.model;

import com.google.gson.annotations.SerializedName;

public class RemoteProjectDescription {

    @SerializedName("project_description")
    private String mDescription;

    public String getText() {
        return mDescription;
    }
}
