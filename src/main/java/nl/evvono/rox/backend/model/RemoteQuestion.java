/*
 * Question read by Gson with its text, type, required flag, display order, visibility flag and
 * optional prerequisite answer. The answers are not in the JSON. Questionnaire.parse attaches them
 * through addAnswer and may also set the visibility flag.
 */
package nl.evvono.rox.backend.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class RemoteQuestion implements RemoteEntity {
    @SerializedName("id")
    private int mId;

    @SerializedName("question")
    private String mText;

    @SerializedName("question_type")
    private String mType;

    @SerializedName("required")
    private boolean mRequired;

    /**
     * Boxed, so a missing prerequisite stays null instead of becoming 0.
     */
    @SerializedName("prerequisite_answer")
    private Integer mPrerequisiteAnswerId;


    @SerializedName("order")
    private int mPriority;

    @SerializedName("always_visible")
    private boolean mAlwaysVisible;

    // not in JSON
    private transient List<RemoteAnswer> mAnswers = new ArrayList<>();

    @Override
    public int getId() {
        return mId;
    }

    public String getText() {
        return mText;
    }

    public String getType() {
        return mType;
    }

    public boolean isRequired() {
        return mRequired;
    }

    /**
     * Used by RemoteDayReportItem to sort questions in ascending order.
     */
    int getPriority() {
        return mPriority;
    }

    public List<RemoteAnswer> getAnswers() {
        return mAnswers;
    }

    public void setAlwaysVisible(boolean alwaysVisible) {
        mAlwaysVisible = alwaysVisible;
    }

    public boolean isAlwaysVisible() {
        return mAlwaysVisible;
    }

    public Integer getPrerequisiteAnswerId() {
        return mPrerequisiteAnswerId;
    }

    /**
     * Stores a new answer holding only the id and text, leaving out the source answer's question
     * reference.
     */
    void addAnswer(RemoteAnswer answer) {
        mAnswers.add(new RemoteAnswer(answer.getId(), answer.getText()));
    }
}
