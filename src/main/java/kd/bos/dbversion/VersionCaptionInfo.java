/*
 * One caption row of t_bas_versioncaption: the fid of its version row, the caption shown and the
 * caption's product name. A plain bean, so it survives the JSON round trip of both cache tiers.
 */
package kd.bos.dbversion;

public class VersionCaptionInfo {
    private Long id;
    private String caption;
    private String productName;

    public VersionCaptionInfo() {
    }

    public VersionCaptionInfo(Long id, String caption, String productName) {
        this.id = id;
        this.caption = caption;
        this.productName = productName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }
}
