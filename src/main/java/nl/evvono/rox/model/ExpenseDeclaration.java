/*
 * Realm record of one expense tied to a day report by id, keyed by a UUID, with optional location
 * and project ids. The amount is kept as formatted text, and getName returns the class name for
 * the DeletableItem contract.
 */
package nl.evvono.rox.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Locale;

public class ExpenseDeclaration extends RealmObject implements DeletableItem {

    @PrimaryKey
    private String mUuid;

    private String mType;
    private String mAmount;
    private String mDescription;
    private String mImageUrl;
    /**
     * Boxed so a missing location or project can be stored as null, unlike the plain int day
     * report id.
     */
    private Integer mLocationId;
    private Integer mProjectId;
    private int mDayReportId;

    public ExpenseDeclaration() {
    }

    public void setType(String type) {
        mType = type;
    }

    /**
     * Stored as text with two decimals. For example, 12.5 becomes 12.50 and 3.456 becomes 3.46,
     * and Locale.US keeps a dot as the separator.
     */
    public void setAmount(double amount) {
        mAmount = String.format(Locale.US, "%1$.02f", amount);
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public void setLocationId(Integer locationId) {
        mLocationId = locationId;
    }

    public void setProjectId(Integer projectId) {
        mProjectId = projectId;
    }

    public void setDayReportId(int dayReportId) {
        mDayReportId = dayReportId;
    }

    public String getType() {
        return mType;
    }

    public String getAmount() {
        return mAmount;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public Integer getLocationId() {
        return mLocationId;
    }

    public Integer getProjectId() {
        return mProjectId;
    }

    public int getDayReportId() {
        return mDayReportId;
    }

    @Override
    public String getUuid() {
        return mUuid;
    }

    @Override
    public String getName() {
        return ExpenseDeclaration.class.getSimpleName();
    }
}
