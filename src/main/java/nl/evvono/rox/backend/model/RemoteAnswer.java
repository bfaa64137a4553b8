/*
 * Holds one answer option read by Gson, with its id, its text and the question it belongs to.
 */
package nl.evvono.rox.backend.model;

import com.google.gson.annotations.SerializedName;

public class RemoteAnswer implements RemoteEntity {
    @SerializedName("id")
    private int mId;

    @SerializedName("answer")
    private String mText;

    @SerializedName("question")
    private RemoteQuestion mQuestion;

    /**
     * Used by RemoteQuestion.addAnswer to make a copy that holds only the id and text, so the
     * question reference stays null.
     */
    RemoteAnswer(int id, String text) {
        mId = id;
        mText = text;
    }

    @Override
    public int getId() {
        return mId;
    }

    public String getText() {
        return mText;
    }

    RemoteQuestion getQuestion() {
        return mQuestion;
    }
}
