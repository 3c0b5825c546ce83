// Stand-in for the tax base module's BorderCardVo: a dashboard card above a declaration report.
package kd.taxc.bdtaxr.formplugin.taxdeclare.vo;

public class BorderCardVo {
    private String title;
    private String key;

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getKey() { return key; }

    public void setKey(String key) { this.key = key; }
}
