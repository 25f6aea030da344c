/*
 * URL logic that carries an optional conid and adds it to the decorated URL as a conid query
 * parameter. The conid comes from the WebAppUrlData at construction or from setConid later, and
 * getEnvParam returns the same value.
 */
package atws.activity.webdrv.restapiwebapp;

/**
 * URL logic for conid type web app: appends the conid parameter to the URL.
 */
public class ConidWebAppSubscription extends RestWebAppUrlLogic {

    private Integer conid;

    public Integer getEnvParam() {
        return conid;
    }

    public void setConid(Integer conid) {
        this.conid = conid;
    }

    public ConidWebAppSubscription(RestWebAppUrlLogic.UrlLogicCallback context) {
        super(context);
    }

    public ConidWebAppSubscription(WebAppUrlData data, RestWebAppUrlLogic.UrlLogicCallback callback) {
        super(data, callback);
        // With null data the conid stays null until setConid is called.
        if (data != null) {
            conid = data.getConid();
        }
    }

    @Override
    protected String decorateUrl(String baseUrl, RestWebAppSsoParamsMgr.SsoParams ssoParams) {
        // With no conid the base URL is returned unchanged, so no empty conid parameter is ever
        // appended.
        if (conid != null) {
            return appendParam(new StringBuilder(baseUrl), "conid", conid.toString()).toString();
        }
        return baseUrl;
    }
}
