/*
 * Stores a survey question in Realm and refreshes it from a RemoteQuestion. assign copies the
 * text, the type, the required and always-visible flags and the prerequisite answer id. It then
 * has Synchronizer bring mAnswers in line with the remote answers, using this object's Realm.
 * QuestionType only gathers the type strings as named constants.
 */
package nl.evvono.rox.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import nl.evvono.rox.backend.model.RemoteQuestion;

public class LocalQuestion extends RealmObject implements LocalEntity<RemoteQuestion> {
    @PrimaryKey
    int mId;
    private String mText;
    private String mType;
    private boolean mRequired;
    private boolean mAlwaysVisible;
    private RealmList<LocalAnswer> mAnswers;
    /**
     * Boxed so that it can keep a null from the remote question.
     */
    private Integer mPrerequisiteAnswerId;

    @Override
    public int getId() {
        return mId;
    }

    /**
     * Source retention leaves no trace of this annotation in class files; it serves only to group
     * the type strings as constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface QuestionType {
        String SINGLE_LINE = "Open, 1 regel.";
        String MULTI_LINE = "Open, meerdere regels.";
        String SIGNATURE = "Handtekening invoerveld";
        String NUMBER = "Getal";
        String PHONE = "Telefoonnummer";
        String EMAIL = "Email";
        String BINARY = "Ja/Nee";
        String SINGLE_CHOICE = "Meerdere antwoorden, 1 mogelijkheid.";
        String MULTI_CHOICE = "Meerdere antwoorden, meerdere mogelijkheden.";
        String SINGLE_CHOICE_TEXT = "Meerdere antwoorden, 1 mogelijkheid en Anders.";
        String MULTI_CHOICE_TEXT = "Meerdere antwoorden, meerdere mogelijkheden en Anders";
    }

    @Override
    public void assign(RemoteQuestion question) {
        mText = question.getText();
        mType = question.getType();
        mRequired = question.isRequired();
        mAlwaysVisible = question.isAlwaysVisible();
        mPrerequisiteAnswerId = question.getPrerequisiteAnswerId();
        // Runs after the scalar fields are copied and passes getRealm(), the Realm this question
        // is stored in, so the answers are created or updated there.
        Synchronizer.sync(mAnswers, question.getAnswers(), LocalAnswer.class, getRealm());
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

    public boolean isAlwaysVisible() {
        return mAlwaysVisible;
    }

    public Integer getPrerequisiteAnswerId() {
        return mPrerequisiteAnswerId;
    }

    public RealmList<LocalAnswer> getAnswers() {
        return mAnswers;
    }
}
