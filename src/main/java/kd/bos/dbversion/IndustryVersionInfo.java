/*
 * One row of t_bas_industry_version with the caption rows joined to it. A plain bean, so every
 * field survives the JSON round trip of both cache tiers; equality stays the default identity.
 */
package kd.bos.dbversion;

import java.util.ArrayList;
import java.util.List;

/**
 * Instances are filled either from database rows or from cached JSON, so every property needs both
 * a getter and a setter for Jackson to write and read it.
 */
public class IndustryVersionInfo {
    /**
     * Null until set; tests print it next to each caption because caption rows point at this value
     * through their own id.
     */
    private Long id;
    private String productNumber;
    private String isv;
    private String version;
    private String fullVersion;
    private String upgradeTime;
    private String productName;
    /**
     * Starts as an empty list, so beans built by either constructor or by Jackson give a non-null
     * caption list unless setVerCaption is passed null.
     */
    private List<VersionCaptionInfo> verCaption = new ArrayList<>();

    /**
     * Jackson needs this no-argument constructor to rebuild a bean from cached JSON.
     */
    public IndustryVersionInfo() {
    }

    /**
     * Leaves id, fullVersion, upgradeTime and productName null, and verCaption empty.
     */
    public IndustryVersionInfo(String productNumber, String isv, String version) {
        this.productNumber = productNumber;
        this.isv = isv;
        this.version = version;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getProductNumber() {
        return productNumber;
    }

    public void setProductNumber(String productNumber) {
        this.productNumber = productNumber;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getFullVersion() {
        return fullVersion;
    }

    public void setFullVersion(String fullVersion) {
        this.fullVersion = fullVersion;
    }

    public String getUpgradeTime() {
        return upgradeTime;
    }

    public void setUpgradeTime(String upgradeTime) {
        this.upgradeTime = upgradeTime;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public List<VersionCaptionInfo> getVerCaption() {
        return verCaption;
    }

    public void setVerCaption(List<VersionCaptionInfo> verCaption) {
        this.verCaption = verCaption;
    }
}
