/*
 * Holds one project's in-progress questionnaire answers in Realm, keyed by project id; get returns
 * the stored state or creates it. Answers sit in three AnswerState lists by kind (single choice,
 * multiple choice, text), and putAnswer keeps at most one entry per question in each. Lookups scan
 * the lists with getAnswer, matching on question equality. The public setters run their own
 * transactions on the default Realm, while save turns the stored answers into SurveyItem objects
 * in the caller's Realm.
 */
package nl.evvono.rox.model;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class QuestionnaireState extends RealmObject {
    @PrimaryKey
    private int mProjectId;
    private RealmList<AnswerState> mSingleChoiceAnswers;
    private RealmList<AnswerState> mMultiChoiceAnswers;
    private RealmList<AnswerState> mTextAnswers;
    private String mSignature;
    private RealmList<String> mImages;

    /**
     * Returns a managed object. When none exists for projectId, one with that primary key is
     * created in its own transaction, so this must not be called while a transaction is open on
     * this thread.
     */
    public static QuestionnaireState get(int projectId) {
        Realm realm = Realm.getDefaultInstance();
        QuestionnaireState qs = realm.where(QuestionnaireState.class)
                .equalTo("mProjectId", projectId)
                .findFirst();
        if (qs != null) return qs;
        realm.beginTransaction();
        qs = realm.createObject(QuestionnaireState.class, projectId);
        realm.commitTransaction();
        return qs;
    }

    /**
     * Removes existing answer to question in this responses list.
     *
     * @param answers Stored answers for current session
     * @param question Question to remove it's answers for.
     */
    private static void removeAnswer(List<AnswerState> answers, LocalQuestion question) {
        // Stops at the first match, and that entry is deleted from Realm as well as taken out of
        // the list.
        for (AnswerState response : answers) {
            if (response.getQuestion().equals(question)) {
                answers.remove(response);
                response.deleteFromRealm();
                break;
            }
        }
    }

    /**
     * Checks if there is existing response for given question and replaces it or adds new one.
     *
     * @param answers Stored answers for current session
     * @param newAnswer New answer state to add to responses if answer to corresponding question is not
     *                  already added. If there is already an answer to corresponding question in this list,
     *                  replace that specific answer with this.
     */
    private static void putAnswer(List<AnswerState> answers, AnswerState newAnswer) {
        // The old entry is deleted and the new one appended, so its position moves to the end:
        // [q1, q2] with a new q1 answer becomes [q2, q1'].
        for (AnswerState response : answers) {
            if (response.getQuestion().equals(newAnswer.getQuestion())) {
                answers.remove(response);
                response.deleteFromRealm();
                answers.add(newAnswer);
                return;
            }
        }
        answers.add(newAnswer);
    }

    /**
     * Tries to find response for given question within provided list of responses.
     *
     * @param answers List of responses
     * @param question Question to search for within given responses.
     * @return Response to given question if present; null otherwise.
     */
    private static AnswerState getAnswer(List<AnswerState> answers, LocalQuestion question) {
        for (AnswerState response : answers) {
            if (response.getQuestion().equals(question)) return response;
        }
        return null;
    }

    /**
     * Searches only the two choice lists, since text answers carry no answer id.
     */
    public boolean hasAnswer(int answerId) {
        for (AnswerState response : mSingleChoiceAnswers) {
            if (response.getSingleAnswer() != null && response.getSingleAnswer().getId() == answerId)
                return true;
        }

        for (AnswerState response : mMultiChoiceAnswers) {
            if (response.getMultiAnswers() != null && !response.getMultiAnswers().isEmpty()) {
                for (LocalAnswer answer : response.getMultiAnswers()) {
                    if (answer.getId() == answerId) return true;
                }
            }
        }

        return false;
    }

    public boolean hasAnswer(LocalQuestion question) {
        return getAnswer(mSingleChoiceAnswers, question) != null ||
                getAnswer(mMultiChoiceAnswers, question) != null ||
                getAnswer(mTextAnswers, question) != null;
    }

    /**
     * Touches only the choice lists and opens no transaction, so the caller must already be inside
     * one for the deletes to work.
     */
    public void removeAnswer(LocalQuestion question) {
        removeAnswer(mSingleChoiceAnswers, question);
        removeAnswer(mMultiChoiceAnswers, question);
    }

    public void setAnswers(LocalQuestion question, List<LocalAnswer> answers) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> putAnswer(mMultiChoiceAnswers, AnswerState.create(question, answers)));
        realm.close();
    }

    public void setAnswer(LocalQuestion question, LocalAnswer answer) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> putAnswer(mSingleChoiceAnswers, AnswerState.create(question, answer)));
        realm.close();
    }

    public void setAnswer(LocalQuestion question, String answer) {
        // An empty string is stored as null, so isAnswered reports false and save skips it;
        // finalAnswer exists because the lambda needs an effectively final value.
        if (answer != null && answer.isEmpty()) answer = null;
        String finalAnswer = answer;
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> putAnswer(mTextAnswers, AnswerState.create(question, finalAnswer)));
        realm.close();
    }

    @Nullable
    public String getSignature() {
        return mSignature;
    }

    public void setSignature(@Nullable String signature) {
        // Writes through the Realm this object belongs to rather than through a new default
        // instance.
        getRealm().executeTransaction(realm -> mSignature = signature);
    }

    @Nonnull
    public List<LocalAnswer> getAnswers(LocalQuestion question) {
        AnswerState createdAnswer = getAnswer(mMultiChoiceAnswers, question);
        if (createdAnswer != null) {
            List<LocalAnswer> answers = createdAnswer.getMultiAnswers();
            if (answers != null) return answers;
        }

        return new ArrayList<>();
    }

    /**
     * Checks multiple choice first, then single choice, then text. Each choice text gets a leading
     * newline, and the first one is dropped at the end: "A" and "B" build "\nA\nB" and return
     * "A\nB". An empty list leaves length 0 and returns null.
     */
    @Nullable
    public String getAnswerText(LocalQuestion question) {
        AnswerState multiAnswerState = getAnswer(mMultiChoiceAnswers, question);
        if (multiAnswerState != null && multiAnswerState.getMultiAnswers() != null) {
            StringBuilder builder = new StringBuilder();
            for (LocalAnswer answer : multiAnswerState.getMultiAnswers()) {
                if (answer == null) continue;
                builder.append('\n');
                builder.append(answer.getText());
            }
            // A length of one holds only the newline before a single empty text, which also counts
            // as unanswered.
            return builder.length() > 1 ? builder.substring(1) : null;
        }

        AnswerState singleAnswer = getAnswer(mSingleChoiceAnswers, question);
        if (singleAnswer != null && singleAnswer.getSingleAnswer() != null) {
            return singleAnswer.getSingleAnswer().getText();
        }

        AnswerState textAnswer = getAnswer(mTextAnswers, question);
        if (textAnswer != null)
            return textAnswer.getTextAnswer();

        return null;
    }

    public boolean isAnswered(LocalQuestion question) {
        return getAnswerText(question) != null;
    }

    /**
     * Creates survey items for the stored answers.
     * @return Survey items to persist.
     */
    List<SurveyItem> save(Realm realm) {
        // Null text answers are skipped, each single answer becomes its answer id, and each
        // multiple-choice entry becomes a list of ids, even an empty one. Items come out text
        // first, then single, then multiple choice.
        List<SurveyItem> items = new ArrayList<>();

        for (AnswerState answer : mTextAnswers) {
            if (answer.getTextAnswer() != null)
                items.add(SurveyItem.create(realm, answer.getQuestion().getId(), answer.getTextAnswer()));
        }

        for (AnswerState answer : mSingleChoiceAnswers) {
            if (answer.getSingleAnswer() != null)
                items.add(SurveyItem.create(realm, answer.getQuestion().getId(), Integer.valueOf(answer.getSingleAnswer().getId())));
        }

        for (AnswerState answer : mMultiChoiceAnswers) {
            List<LocalAnswer> multiAnswers = answer.getMultiAnswers();
            if (multiAnswers != null) {
                List<Integer> answerIds = new ArrayList<>();
                for (LocalAnswer a : multiAnswers)
                    answerIds.add(a.getId());

                items.add(SurveyItem.create(realm, answer.getQuestion().getId(), answerIds));
            }
        }

        return items;
    }

    public List<String> getImages() {
        return mImages;
    }

    /**
     * Opens no transaction, so it must run inside one. The old strings are removed before the new
     * ones are added, so the list ends up equal to images.
     */
    public void setImages(List<String> images) {
        mImages.deleteAllFromRealm();
        mImages.addAll(images);
    }
}
