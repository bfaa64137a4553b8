/*
 * Answer to one question in a survey submission: the question id plus an option id, a free text or
 * a collection of option ids.
 */
package nl.evvono.rox.backend.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RemoteSurveyItem {

    @SerializedName("question_id")
    int mQuestionId;

    /**
     * The boxed and list fields stay null unless they are set, and Gson's default settings leave
     * them out of the output, while the int question id is always written.
     */
    @SerializedName("question_answer_id")
    Integer mQuestionAnswerId;

    @SerializedName("question_answer_text")
    String mQuestionAnswerText;

    @SerializedName("question_answer_collection")
    List<RemoteSurveyCollectionItem> mQuestionAnswerCollection;


    public void setQuestionId(int id) { mQuestionId = id; }

    public void setQuestionAnswerId(Integer id) { mQuestionAnswerId = id; }

    public void setQuestionAnswerText(String text) { mQuestionAnswerText = text; }

    public void setQuestionAnswerCollection(List<RemoteSurveyCollectionItem> collection) {
        mQuestionAnswerCollection = collection;
    }

}
