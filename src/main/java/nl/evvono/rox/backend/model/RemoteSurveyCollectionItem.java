/*
 * One entry in a multi-answer collection, holding an option id or a text. Unset fields stay null,
 * and Gson's default settings leave null fields out of the output.
 */
package nl.evvono.rox.backend.model;

import com.google.gson.annotations.SerializedName;

public class RemoteSurveyCollectionItem {
    @SerializedName("question_answer_id")
    Integer mQuestionAnswerId;

    @SerializedName("question_answer_text")
    String mQuestionAnswerText;

    public void setQuestionAnswerId(Integer id) {
        mQuestionAnswerId = id;
    }

    public void setQuestionAnswerText(String text) {
        mQuestionAnswerText = text;
    }
}
