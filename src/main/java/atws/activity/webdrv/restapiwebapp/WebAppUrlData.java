/*
 * Mutable, parcelable holder of the web app URL parts and extra arguments, with chained setters
 * that return the same instance. writeToParcel and the private Parcel constructor must keep the
 * same field order and types. Writing turns null or empty strings into "" and an empty reasons
 * array into null. copy, which clone also uses, makes a shallow copy.
 */
package atws.activity.webdrv.restapiwebapp;

import android.os.Parcel;
import android.os.Parcelable;

import utils.AppLog;

/**
 * Collects URL of both base (pre-configured) and relative action (loaded) and all additional args.
 * Aimed to be passed between various actors in the Web App workflow.
 */
public class WebAppUrlData implements Parcelable {

    private String baseUrl;
    private String relUrl;
    private Integer conid;
    private String title;
    private boolean skipSsoAuthentication;
    private String subtitle;
    private String subtitleExtra;
    private String[] tradingIneligibilityReasons;
    private String companyName;
    private String tradeExecId;
    private String account;


    /**
     * Returns the result of copy() without calling Object.clone, so no CloneNotSupportedException
     * can arise even though the class does not implement Cloneable.
     */
    @Override
    public Object clone() {
        return copy();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getRelUrl() {
        return relUrl;
    }

    public Integer getConid() {
        return conid;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSkipSsoAuthentication() {
        return skipSsoAuthentication;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getSubtitleExtra() {
        return subtitleExtra;
    }

    public String[] getTradingIneligibilityReasons() {
        return tradingIneligibilityReasons;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getTradeExecId() {
        return tradeExecId;
    }

    public String getAccount() {
        return account;
    }

    public WebAppUrlData setBaseUrl(String url) {
        baseUrl = url;
        return this;
    }

    public WebAppUrlData setRelUrl(String url) {
        relUrl = url;
        return this;
    }

    public WebAppUrlData setConid(Integer id) {
        conid = id;
        return this;
    }

    public WebAppUrlData setTitle(String text) {
        title = text;
        return this;
    }

    public WebAppUrlData setSkipSsoAuthentication(boolean skip) {
        skipSsoAuthentication = skip;
        return this;
    }

    public WebAppUrlData setSubtitle(String subTitle) {
        this.subtitle = subTitle;
        return this;
    }

    public WebAppUrlData setSubtitleExtra(String subTitleExtra) {
        this.subtitleExtra = subTitleExtra;
        return this;
    }

    public WebAppUrlData setCompanyName(String name) {
        companyName = name;
        return this;
    }

    public WebAppUrlData setTradeExecId(String execId) {
        tradeExecId = execId;
        return this;
    }

    public WebAppUrlData setAccount(String acct) {
        account = acct;
        return this;
    }

    public WebAppUrlData setTradingIneligibilityReasons(String[] reasons) {
        tradingIneligibilityReasons = reasons;
        return this;
    }

    public WebAppUrlData() {
        super();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or reordering a field on
     * only one side shifts every later read. Example round trip: a null title is written as "" and
     * read back as "", not null.
     */
    private WebAppUrlData(Parcel s) {
        baseUrl = s.readString();
        relUrl = s.readString();
        // readValue with a null class loader is enough for a boxed Integer and restores a null
        // conid as null.
        conid = (Integer) s.readValue(null);
        title = s.readString();
        // Stored as 1 or 0; any value other than 1 reads as false.
        skipSsoAuthentication = s.readInt() == 1;
        subtitle = s.readString();
        subtitleExtra = s.readString();
        tradingIneligibilityReasons = s.createStringArray();
        companyName = s.readString();
        tradeExecId = s.readString();
        account = s.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null and empty strings both become "", so after unparceling no string field is null, and
        // code that tests for null must test for empty instead.
        dest.writeString(AppLog.isNotEmpty(baseUrl) ? baseUrl : "");
        dest.writeString(AppLog.isNotEmpty(relUrl) ? relUrl : "");
        // writeValue tags the type, which keeps a null conid distinct from any number.
        dest.writeValue(conid);
        dest.writeString(AppLog.isNotEmpty(title) ? title : "");
        dest.writeInt(skipSsoAuthentication ? 1 : 0);
        dest.writeString(AppLog.isNotEmpty(subtitle) ? subtitle : "");
        dest.writeString(AppLog.isNotEmpty(subtitleExtra) ? subtitleExtra : "");
        // An empty reasons array is written as null, and createStringArray reads that back as
        // null, not as an empty array.
        dest.writeStringArray(AppLog.isEmptyArray(tradingIneligibilityReasons) ? null : tradingIneligibilityReasons);
        dest.writeString(AppLog.isNotEmpty(companyName) ? companyName : "");
        dest.writeString(AppLog.isNotEmpty(tradeExecId) ? tradeExecId : "");
        dest.writeString(AppLog.isNotEmpty(account) ? account : "");
    }

    /**
     * Field-by-field copy in which the reasons array itself is shared, so changing its elements
     * changes both instances, while setting a new array on one leaves the other alone.
     */
    public WebAppUrlData copy() {
        WebAppUrlData rv = new WebAppUrlData();
        rv.baseUrl = baseUrl;
        rv.relUrl = relUrl;
        rv.conid = conid;
        rv.title = title;
        rv.skipSsoAuthentication = skipSsoAuthentication;
        rv.subtitle = subtitle;
        rv.subtitleExtra = subtitleExtra;
        rv.tradingIneligibilityReasons = tradingIneligibilityReasons;
        rv.companyName = companyName;
        rv.tradeExecId = tradeExecId;
        rv.account = account;
        return rv;
    }

    @Override
    public String toString() {
        // Includes the identity hash in hex to tell instances apart in logs; the subtitle fields
        // are left out.
        return "Hash code = " + Integer.toHexString(hashCode()) + " m_baseUrl = " + baseUrl + " m_relUrl = " + relUrl + " m_conid = " + conid + " m_title = " + title +
                " m_companyName = " + companyName +
                " m_skipSsoAuthentication = " + skipSsoAuthentication + " m_tradingIneligibilityReasons = " + tradingIneligibilityReasons + " m_tradeExecId = " + tradeExecId +
                " m_account = " + account;
    }

    /**
     * Required by Parcelable to rebuild instances; createFromParcel delegates to the private
     * Parcel constructor.
     */
    public static final Parcelable.Creator<WebAppUrlData> CREATOR = new Parcelable.Creator<WebAppUrlData>() {

        @Override
        public WebAppUrlData createFromParcel(Parcel source) {
            return new WebAppUrlData(source);
        }

        @Override
        public WebAppUrlData[] newArray(int size) {
            return new WebAppUrlData[size];
        }
    };
}
