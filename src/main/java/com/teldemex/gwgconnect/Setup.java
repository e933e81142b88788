/*
 * Holds the setup values of one application code: product name, release, language, version and two
 * switches. The accessors pass values through unchecked, so the strings start null and the
 * booleans start false.
 */
package com.teldemex.gwgconnect;

/** Row of GWGSETUP: product, release, language and the switches of one app code.
 */
public class Setup {
    /**
     * Primitive booleans, so a fresh Setup reports false for charVersion and orgUnitActive until a
     * setter runs.
     */
    boolean charVersion;
    String productName;
    String release;
    String sprache;
    String version;
    boolean orgUnitActive;
    String appCode;

    public boolean isCharVersion() {
        return charVersion;
    }

    public void setCharVersion(boolean charVersion) {
        this.charVersion = charVersion;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setRelease(String release) {
        this.release = release;
    }

    public void setSprache(String sprache) {
        this.sprache = sprache;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isOrgUnitActive() {
        return orgUnitActive;
    }

    public void setOrgUnitActive(boolean orgUnitActive) {
        this.orgUnitActive = orgUnitActive;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }
}
