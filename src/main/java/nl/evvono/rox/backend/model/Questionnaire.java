/*
 * Turns a deserialized questionnaire into questions that each carry their own answers. The
 * questions and answer options arrive in two separate flat lists. parse replaces a missing list
 * with an empty one and flags a question when its prerequisite answer is absent. It then attaches
 * to each question a copy of every option whose question id matches.
 */
package nl.evvono.rox.backend.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Questionnaire {

    @SerializedName("questions")
    private List<RemoteQuestion> mQuestions;

    @SerializedName("question_answer_options")
    private List<RemoteAnswer> mAnswers;

    @SerializedName("questionnaire_object")
    IdObject mObject;

    /**
     * Returns the questionnaire id, or 0 when it is absent.
     */
    public int getId() {
        return mObject == null ? 0 : mObject.getId();
    }


    /**
     * Changes the question objects in place and returns them in the order they were received; e.g.
     * options that point at questions 3, 3 and 5 attach two answers to question 3 and one to
     * question 5.
     */
    public List<RemoteQuestion> parse() {

        if (mQuestions == null)
            mQuestions = new ArrayList<>();

        if (mAnswers == null)
            mAnswers = new ArrayList<>();

        // A question whose prerequisite answer is not among the answers is always shown.

        List<RemoteQuestion> outQuestions = new ArrayList<>();

        for (RemoteQuestion question: mQuestions) {
            if (question.getPrerequisiteAnswerId() != null && !answerExists(question.getPrerequisiteAnswerId()))
                question.setAlwaysVisible(true);

            for (RemoteAnswer answer: mAnswers) {
                // Options without a question reference match no question and are skipped.
                if (answer.getQuestion() == null)
                    continue;
                if (answer.getQuestion().getId() != question.getId())
                    continue;
                question.addAnswer(answer);
            }

            outQuestions.add(question);
        }


        return outQuestions;
    }

    /**
     * Linear scan over all options by id, used only to test whether a prerequisite answer exists.
     */
    private boolean answerExists(int answerId) {
        for (RemoteAnswer answer: mAnswers) {
            if (answer.getId() == answerId)
                return true;
        }

        return false;
    }
}
