/*
 * Realm object recording an answer to a LocalQuestion in one of three forms: a single LocalAnswer,
 * free text, or a list of LocalAnswers. Each create overload makes a managed object in the default
 * Realm and fills one form, leaving the others null or empty.
 */
package nl.evvono.rox.model;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.List;

public class AnswerState extends RealmObject {

    /**
     * realm.createObject requires an open write transaction on the default Realm on this thread,
     * so callers must already be inside one. The returned object stays usable only while another
     * instance of that Realm remains open.
     */
    public static AnswerState create(LocalQuestion question, LocalAnswer singleAnswer) {
        Realm realm = Realm.getDefaultInstance();
        AnswerState ret = realm.createObject(AnswerState.class);
        ret.mQuestion = question;
        ret.mSingleAnswer = singleAnswer;
        realm.close();
        return ret;
    }

    public static AnswerState create(LocalQuestion question, String textAnswer) {
        Realm realm = Realm.getDefaultInstance();
        AnswerState ret = realm.createObject(AnswerState.class);
        ret.mQuestion = question;
        ret.mTextAnswer = textAnswer;
        realm.close();
        return ret;
    }

    public static AnswerState create(LocalQuestion question, List<LocalAnswer> multiAnswer) {
        Realm realm = Realm.getDefaultInstance();
        AnswerState ret = realm.createObject(AnswerState.class);
        ret.mQuestion = question;
        // A null list leaves mMultiAnswers empty.
        if (multiAnswer != null) {
            ret.mMultiAnswers.addAll(multiAnswer);
        }
        realm.close();
        return ret;
    }

    private LocalQuestion mQuestion;

    private LocalAnswer mSingleAnswer;

    private String mTextAnswer;

    private RealmList<LocalAnswer> mMultiAnswers;

    public AnswerState() {}

    LocalQuestion getQuestion() {
        return mQuestion;
    }

    LocalAnswer getSingleAnswer() {
        return mSingleAnswer;
    }

    String getTextAnswer() {
        return mTextAnswer;
    }

    List<LocalAnswer> getMultiAnswers() {
        return mMultiAnswers;
    }
}
