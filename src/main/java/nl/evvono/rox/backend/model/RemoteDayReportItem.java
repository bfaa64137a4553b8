/*
 * One task within a day report, read by Gson with its location id, name, status, task and project.
 * It also records whether a questionnaire was submitted and whether a picture or signature is
 * required. The questions and the questionnaire id are not in the JSON; they are attached through
 * the setters after deserialization.
 */
package nl.evvono.rox.backend.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RemoteDayReportItem implements RemoteEntity {
    @SerializedName("id")
    private int mId;

    @SerializedName("location_id")
    private int mLocationId;

    @SerializedName("questionnaire_submitted")
    private boolean mCompleted;

    @SerializedName("name")
    private String mName;

    @SerializedName("status")
    private String mStatus;

    @SerializedName("task")
    private String mTask;

    @SerializedName("project")
    private RemoteProject mProject;

    @SerializedName("picture_required")
    private boolean mPictureRequired;

    @SerializedName("signature")
    private boolean mSignatureRequired;

    // not in JSON
    private transient List<RemoteQuestion> mQuestions = new ArrayList<>();

    // not in JSON
    private transient int mQuestionnaireId;

    @Override
    public int getId() {
        return mId;
    }

    public int getLocationId() {
        return mLocationId;
    }

    public String getName() {
        return mName;
    }

    public String getStatus() {
        return mStatus;
    }

    public String getTask() {
        return mTask;
    }

    public RemoteProject getProject() {
        return mProject;
    }

    /**
     * Sorts the stored list in place by ascending order value on each call and returns that same
     * list; e.g. priorities 3, 1, 2 come back as 1, 2, 3.
     */
    public List<RemoteQuestion> getQuestions() {
        if (mQuestions == null)
            return new ArrayList<>();

        Collections.sort(mQuestions, (o1, o2) -> o1.getPriority() - o2.getPriority());


        return mQuestions;
    }

    /**
     * A null argument is ignored and the existing list is kept.
     */
    public void setQuestions(List<RemoteQuestion> questions) {
        if (questions != null)
            mQuestions = questions;
    }

    public boolean isCompleted() {
        return mCompleted;
    }

    public boolean isSignatureRequired() {
        return mSignatureRequired;
    }

    public int getQuestionnaireId() {
        return mQuestionnaireId;
    }

    public void setQuestionnaireId(int questionnaireId) {
        mQuestionnaireId = questionnaireId;
    }

    public boolean isPictureRequired() {
        return mPictureRequired;
    }
}
