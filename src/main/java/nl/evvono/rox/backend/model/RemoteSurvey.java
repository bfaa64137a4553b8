/*
 * Builds the request body for submitted survey answers from local SurveyItem objects. Each item
 * becomes one RemoteSurveyItem, in input order, keyed by its question id. The answer goes into the
 * field that matches the item's answer type.
 */
package nl.evvono.rox.backend.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import nl.evvono.rox.model.SurveyItem;

public class RemoteSurvey {
    @SerializedName("questions_and_answers")
    List<RemoteSurveyItem> mItems = new ArrayList<>();

    /**
     * Reads every item once; an empty list gives an empty questions_and_answers array.
     */
    public RemoteSurvey(List<SurveyItem> items) {

        for (SurveyItem item : items) {
            RemoteSurveyItem remoteItem = new RemoteSurveyItem();
            remoteItem.setQuestionId(item.getQuestionId());

            // STRING sends free text, INT a single option id, ARRAY a list of option ids. Any other
            // type sends only the question id.
            switch (item.getAnswerType()) {
                case SurveyItem.AnswerType.STRING:
                    remoteItem.setQuestionAnswerText(item.getStringAnswer());
                    break;
                case SurveyItem.AnswerType.INT:
                    remoteItem.setQuestionAnswerId(item.getIntAnswer());
                    break;
                // Each option id becomes its own collection entry; e.g. answers 4 and 7 give two
                // entries, with question_answer_id 4 and 7 and no text.
                case SurveyItem.AnswerType.ARRAY:
                    List<RemoteSurveyCollectionItem> remoteCollection = new ArrayList<>();
                    for (Integer answerId: item.getArrayAnswer()) {
                        RemoteSurveyCollectionItem remoteCollectionItem = new RemoteSurveyCollectionItem();
                        remoteCollectionItem.setQuestionAnswerId(answerId);
                        remoteCollection.add(remoteCollectionItem);
                    }

                    remoteItem.setQuestionAnswerCollection(remoteCollection);
                    break;
            }

            mItems.add(remoteItem);
        }
    }
}
