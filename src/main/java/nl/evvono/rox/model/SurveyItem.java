package nl.evvono.rox.model;

import androidx.annotation.IntDef;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * Realm-stored answer to one question. Only the answer field picked by mAnswerType is set at
 * creation; the other two keep their defaults.
 */
public class SurveyItem extends RealmObject {

    /**
     * The Id of the Question for which the answer was provided.
     */
    private int mQuestionId;

    /**
     * The type of the answer property that holds the data entered.
     */
    private int mAnswerType;

    /**
     * The property that holds the answer if mAnswerType = INT.
     */
    private Integer mIntAnswer;

    /**
     * The property that holds the answer if mAnswerType = STRING.
     */
    private String mStringAnswer;

    /**
     * The property that holds the answer if mAnswerType = ARRAY.
     */
    private RealmList<Integer> mArrayAnswer;

    /**
     * SOURCE retention means only lint checks these values. The plain int is what gets stored, so
     * existing records depend on these numbers staying the same.
     */
    @IntDef({AnswerType.INT, AnswerType.STRING, AnswerType.ARRAY})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AnswerType {
        int INT = 0;
        int STRING = 1;
        int ARRAY = 2;
    }

    /**
     * Create a new SurveyItem instance with an integer answer.
     *
     * @param questionId The id of the question the user answered.
     * @param answer The answer given by the user.
     */
    public static SurveyItem create(Realm realm, int questionId, Integer answer) {
        // createObject needs an open write transaction on realm, so each create overload must be
        // called inside one.
        SurveyItem item = realm.createObject(SurveyItem.class);
        item.mQuestionId = questionId;
        item.mAnswerType = AnswerType.INT;
        // A null Integer is stored as it is, so an INT item can still have no int answer.
        item.mIntAnswer = answer;
        return item;
    }

    /**
     * Create a new SurveyItem instance with a string answer.
     *
     * @param questionId The id of the question the user answered.
     * @param answer The answer given by the user.
     */
    public static SurveyItem create(Realm realm, int questionId, String answer) {
        SurveyItem item = realm.createObject(SurveyItem.class);
        item.mQuestionId = questionId;
        item.mAnswerType = AnswerType.STRING;
        item.mStringAnswer = answer;
        return item;
    }

    /**
     * Create a new SurveyItem instance with an array answer.
     *
     * @param questionId The id of the question the user answered.
     * @param answer The answer given by the user.
     */
    public static SurveyItem create(Realm realm, int questionId, List<Integer> answer) {
        SurveyItem item = realm.createObject(SurveyItem.class);
        item.mQuestionId = questionId;
        item.mAnswerType = AnswerType.ARRAY;
        // The managed object comes with its list already in place, so the answer is copied into
        // it. answer must not be null.
        item.mArrayAnswer.addAll(answer);
        return item;
    }

    /**
     * Get the Id of the Questionnaire question the user answered.
     */
    public int getQuestionId() {
        return mQuestionId;
    }

    public @AnswerType int getAnswerType() {
        return mAnswerType;
    }

    public Integer getIntAnswer() {
        return mIntAnswer;
    }

    public String getStringAnswer() {
        return mStringAnswer;
    }

    public RealmList<Integer> getArrayAnswer() {
        return mArrayAnswer;
    }
}
