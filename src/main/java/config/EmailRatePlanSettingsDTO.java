/*
 * Carries rate plan email settings as plain fields: the mailbox credentials, a notification
 * address, two mirrored groups of settings prefixed ter and org, last read times, and the
 * onboarding entries. EmailProcessorUtils.getEmailRatePlanSettings fills it, as its test shows.
 * Nothing here checks, converts or defaults a value beyond Java's own zero and null.
 */
package config;

/**
 * The first row of vbEmailRatePlanSettings, with the onboarding entries split into three arrays.
 */
public class EmailRatePlanSettingsDTO {
    /**
     * Filled from the erpsAuthEmail column, as the test asserts.
     */
    private String authEmail;
    private String authEmailPassword;
    private String notificationEmail;
    /**
     * The ter fields and the org fields below mirror each other one for one, with the same types.
     * A change to one group usually needs the same change in the other, the reader and the
     * setters.
     */
    private int terRateUpdateAllowed;
    private int terClientIdSrc;
    private int terServiceSrc;
    private String terEmail;
    /**
     * A long, not an int: the test stores 9000000000, which is past the int range, and expects it
     * back unchanged.
     */
    private long terRatePlanFormatId;
    private int terRatePlanUpdateOption;
    private String terSubjectFormat;
    private String terSubjectSeparator;
    private String terFileNameFormat;
    private String terFileNameSeparator;
    private int terClientIdPos;
    private int terServicePos;
    private int orgRateUpdateAllowed;
    private String orgEmail;
    private long orgRatePlanFormatId;
    private int orgRatePlanUpdateOption;
    private int orgClientIdSrc;
    private int orgServiceSrc;
    private String orgSubjectFormat;
    private String orgSubjectSeparator;
    private String orgFileNameFormat;
    private String orgFileNameSeparator;
    private int orgClientIdPos;
    private int orgServicePos;
    /**
     * currencyIDs, serviceIDs and nopIDs are parallel, so index i of each belongs to the same
     * onboarding entry. For a stored config of 1|20|A||2|30|B the test expects {1, 2}, {20, 30}
     * and {"A", "B"}. They stay null until set.
     */
    private int[] currencyIDs;
    private long[] serviceIDs;
    private String[] nopIDs;
    /**
     * A long like the other stored times. The test reads terLastMailReadTime back at full width
     * from erpsTerLastMailReadTime.
     */
    private long orgLastMailReadTime;
    private long terLastMailReadTime;

    public String getAuthEmail() {
        return authEmail;
    }

    public String getAuthEmailPassword() {
        return authEmailPassword;
    }

    public String getNotificationEmail() {
        return notificationEmail;
    }

    public int getTerRateUpdateAllowed() {
        return terRateUpdateAllowed;
    }

    public int getTerClientIdSrc() {
        return terClientIdSrc;
    }

    public int getTerServiceSrc() {
        return terServiceSrc;
    }

    public String getTerEmail() {
        return terEmail;
    }

    public long getTerRatePlanFormatId() {
        return terRatePlanFormatId;
    }

    public int getTerRatePlanUpdateOption() {
        return terRatePlanUpdateOption;
    }

    public String getTerSubjectFormat() {
        return terSubjectFormat;
    }

    public String getTerSubjectSeparator() {
        return terSubjectSeparator;
    }

    public String getTerFileNameFormat() {
        return terFileNameFormat;
    }

    public String getTerFileNameSeparator() {
        return terFileNameSeparator;
    }

    public int getTerClientIdPos() {
        return terClientIdPos;
    }

    public int getTerServicePos() {
        return terServicePos;
    }

    public int getOrgRateUpdateAllowed() {
        return orgRateUpdateAllowed;
    }

    public String getOrgEmail() {
        return orgEmail;
    }

    public long getOrgRatePlanFormatId() {
        return orgRatePlanFormatId;
    }

    public int getOrgRatePlanUpdateOption() {
        return orgRatePlanUpdateOption;
    }

    public int getOrgClientIdSrc() {
        return orgClientIdSrc;
    }

    public int getOrgServiceSrc() {
        return orgServiceSrc;
    }

    public String getOrgSubjectFormat() {
        return orgSubjectFormat;
    }

    public String getOrgSubjectSeparator() {
        return orgSubjectSeparator;
    }

    public String getOrgFileNameFormat() {
        return orgFileNameFormat;
    }

    public String getOrgFileNameSeparator() {
        return orgFileNameSeparator;
    }

    public int getOrgClientIdPos() {
        return orgClientIdPos;
    }

    public int getOrgServicePos() {
        return orgServicePos;
    }

    /**
     * Returns the stored array itself, so a caller that changes an element changes this object
     * too. It returns null when the setter was never called.
     */
    public int[] getCurrencyIDs() {
        return currencyIDs;
    }

    public long[] getServiceIDs() {
        return serviceIDs;
    }

    public String[] getNopIDs() {
        return nopIDs;
    }

    public long getOrgLastMailReadTime() {
        return orgLastMailReadTime;
    }

    public long getTerLastMailReadTime() {
        return terLastMailReadTime;
    }

    public void setAuthEmail(String authEmail) {
        this.authEmail = authEmail;
    }

    public void setAuthEmailPassword(String authEmailPassword) {
        this.authEmailPassword = authEmailPassword;
    }

    public void setNotificationEmail(String notificationEmail) {
        this.notificationEmail = notificationEmail;
    }

    public void setTerRateUpdateAllowed(int terRateUpdateAllowed) {
        this.terRateUpdateAllowed = terRateUpdateAllowed;
    }

    public void setTerClientIdSrc(int terClientIdSrc) {
        this.terClientIdSrc = terClientIdSrc;
    }

    public void setTerServiceSrc(int terServiceSrc) {
        this.terServiceSrc = terServiceSrc;
    }

    public void setTerEmail(String terEmail) {
        this.terEmail = terEmail;
    }

    public void setTerRatePlanFormatId(long terRatePlanFormatId) {
        this.terRatePlanFormatId = terRatePlanFormatId;
    }

    public void setTerRatePlanUpdateOption(int terRatePlanUpdateOption) {
        this.terRatePlanUpdateOption = terRatePlanUpdateOption;
    }

    public void setTerSubjectFormat(String terSubjectFormat) {
        this.terSubjectFormat = terSubjectFormat;
    }

    public void setTerSubjectSeparator(String terSubjectSeparator) {
        this.terSubjectSeparator = terSubjectSeparator;
    }

    public void setTerFileNameFormat(String terFileNameFormat) {
        this.terFileNameFormat = terFileNameFormat;
    }

    public void setTerFileNameSeparator(String terFileNameSeparator) {
        this.terFileNameSeparator = terFileNameSeparator;
    }

    public void setTerClientIdPos(int terClientIdPos) {
        this.terClientIdPos = terClientIdPos;
    }

    public void setTerServicePos(int terServicePos) {
        this.terServicePos = terServicePos;
    }

    public void setOrgRateUpdateAllowed(int orgRateUpdateAllowed) {
        this.orgRateUpdateAllowed = orgRateUpdateAllowed;
    }

    public void setOrgEmail(String orgEmail) {
        this.orgEmail = orgEmail;
    }

    public void setOrgRatePlanFormatId(long orgRatePlanFormatId) {
        this.orgRatePlanFormatId = orgRatePlanFormatId;
    }

    public void setOrgRatePlanUpdateOption(int orgRatePlanUpdateOption) {
        this.orgRatePlanUpdateOption = orgRatePlanUpdateOption;
    }

    public void setOrgClientIdSrc(int orgClientIdSrc) {
        this.orgClientIdSrc = orgClientIdSrc;
    }

    public void setOrgServiceSrc(int orgServiceSrc) {
        this.orgServiceSrc = orgServiceSrc;
    }

    public void setOrgSubjectFormat(String orgSubjectFormat) {
        this.orgSubjectFormat = orgSubjectFormat;
    }

    public void setOrgSubjectSeparator(String orgSubjectSeparator) {
        this.orgSubjectSeparator = orgSubjectSeparator;
    }

    public void setOrgFileNameFormat(String orgFileNameFormat) {
        this.orgFileNameFormat = orgFileNameFormat;
    }

    public void setOrgFileNameSeparator(String orgFileNameSeparator) {
        this.orgFileNameSeparator = orgFileNameSeparator;
    }

    public void setOrgClientIdPos(int orgClientIdPos) {
        this.orgClientIdPos = orgClientIdPos;
    }

    public void setOrgServicePos(int orgServicePos) {
        this.orgServicePos = orgServicePos;
    }

    /**
     * Keeps the caller's array reference rather than a copy, so later changes to that array show
     * here. The three onboarding arrays should be set with equal lengths to stay parallel.
     */
    public void setCurrencyIDs(int[] currencyIDs) {
        this.currencyIDs = currencyIDs;
    }

    public void setServiceIDs(long[] serviceIDs) {
        this.serviceIDs = serviceIDs;
    }

    public void setNopIDs(String[] nopIDs) {
        this.nopIDs = nopIDs;
    }

    public void setOrgLastMailReadTime(long orgLastMailReadTime) {
        this.orgLastMailReadTime = orgLastMailReadTime;
    }

    public void setTerLastMailReadTime(long terLastMailReadTime) {
        this.terLastMailReadTime = terLastMailReadTime;
    }
}
