/*
 * Realm-stored day report item. Remote data fills its name, status, task, flags, project and
 * questions, while save writes the local results: answers, images, signature, completion and a
 * fresh UUID. assign keeps one shared project object per id and syncs the question list.
 * getLocation reads the backlink from the location whose item list holds this item, and clearUuid
 * drops the UUID that save set.
 */
package nl.evvono.rox.model;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;

import java.util.UUID;

import nl.evvono.rox.backend.model.RemoteDayReportItem;

public class LocalDayReportItem extends RealmObject implements LocalEntity<RemoteDayReportItem> {
    @PrimaryKey
    private int mId;

    /**
     * Backlink filled by Realm from every location whose mDayReportItems contains this item; the
     * constructor sets it to null only because the field is final.
     */
    @LinkingObjects("mDayReportItems")
    private final RealmResults<LocalDayReportLocation> mLocation;

    private String mName;
    private String mStatus;
    private String mTask;
    private boolean mCompleted;
    private boolean mSignatureRequired;
    private LocalProject mProject;
    private int mLocationId;
    private RealmList<LocalQuestion> mQuestions;
    private int mQuestionnaireId;
    private int mMinutesSpent;

    /**
     * The answer, image, signature and UUID fields are written by save and clearUuid, never by
     * assign.
     */
    private RealmList<SurveyItem> mAnswers;
    private RealmList<String> mImages;
    private String mSignature;
    private String mUuid;
    private boolean mPictureRequired;

    public LocalDayReportItem() {
        mLocation = null;
    }

    @Override
    public int getId() {
        return mId;
    }

    @Override
    public void assign(RemoteDayReportItem remote) {
        // assign leaves mMinutesSpent and the fields written by save untouched, so a remote
        // refresh keeps the local answers.
        mLocationId = remote.getLocationId();
        mName = remote.getName();
        mStatus = remote.getStatus();
        mTask = remote.getTask();
        mCompleted = remote.isCompleted();
        mSignatureRequired = remote.isSignatureRequired();
        mQuestionnaireId = remote.getQuestionnaireId();
        mPictureRequired = remote.isPictureRequired();

        // A null remote project clears the link. Otherwise the project already linked is reused
        // when it has the remote's id. If none or another one is linked, one is looked up by id,
        // and it is created with that id if absent. In every case it is then overwritten from the
        // remote.
        if (remote.getProject() == null) {
            mProject = null;
        } else {
            if (mProject == null || mProject.getId() != remote.getProject().getId()) {
                // A query by primary key finds a project that other items may share, so the assign
                // below updates it for all of them.
                mProject = getRealm().where(LocalProject.class).equalTo("mId", remote.getProject().getId()).findFirst();
                if (mProject == null) {
                    mProject = getRealm().createObject(LocalProject.class, remote.getProject().getId());
                }
            }
            mProject.assign(remote.getProject());
        }

        // Questions are synced into this item's list using the same Realm as the project lookup.
        Synchronizer.sync(mQuestions, remote.getQuestions(), LocalQuestion.class, getRealm());
    }

    public String getName() {
        return mName;
    }

    public int getLocationId() {
        return mLocationId;
    }

    public String getStatus() {
        return mStatus;
    }

    public String getTask() {
        return mTask;
    }

    public LocalProject getProject() {
        return mProject;
    }

    public int getMinutesSpent() {
        return mMinutesSpent;
    }

    /* package */ void setMinutesSpent(Integer minutesSpent) {
        // A null count is stored as 0.
        this.mMinutesSpent = minutesSpent != null ? minutesSpent : 0;
    }

    public RealmList<LocalQuestion> getQuestions() {
        return mQuestions;
    }

    public LocalDayReportLocation getLocation() {
        // Returns null when the backlink field itself is null, as on an unmanaged object, or when
        // no location lists this item.
        return mLocation != null && !mLocation.isEmpty() ? mLocation.first() : null;
    }

    public boolean isCompleted() {
        return mCompleted;
    }

    public boolean isSignatureRequired() {
        return mSignatureRequired;
    }

    public int getQuestionnaireId() {
        return mQuestionnaireId;
    }

    public void save(final QuestionnaireState state, final String signature) {        
        Realm realm = Realm.getDefaultInstance();
        // All changes run in one transaction on the default Realm: the item is marked completed
        // and gets a new random UUID, and the answers built by state.save(r) and the state's
        // images are appended to what the lists already hold.
        realm.executeTransaction(r -> {
            mCompleted = true;
            mUuid = UUID.randomUUID().toString();
            mAnswers.addAll(state.save(r));
            mImages.addAll(state.getImages());
            mSignature = signature;
        });
        // Closes the instance opened above once the transaction has finished.
        realm.close();
    }

    public RealmList<SurveyItem> getAnswers() {
        return mAnswers;
    }

    public RealmList<String> getImages() {
        return mImages;
    }

    public String getSignature() {
        return mSignature;
    }

    public boolean isPictureRequired() {
        return mPictureRequired;
    }

    public void clearUuid() {
        mUuid = null;
    }

    public String getUuid() {
        return mUuid;
    }

}
