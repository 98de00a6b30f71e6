/*
 * Holds one home-page channel as a Serializable bean, so it can travel in an Intent or Bundle.
 * Private fields go through getters and setters, while the banner and button-grid settings are
 * plain public fields. The empty constructor suits code that fills the fields through setters; the
 * other sets only id, name, orderId and selected.
 */
package com.android.jsbcmasterapp.model;

import java.io.Serializable;

/**
 * One channel (tab) of the home page, as stored in the channel table: selected 1 for the user's
 * channels, 0 for the others, orderId the place within its group.
 */
public class ChannelItem implements Serializable {
    private int id;
    private String name;
    private int orderId;
    private int selected;
    private int nodeType;
    private String nodePic;
    private String url;
    private float ratio;
    private int articleType;
    private String articleId;
    /**
     * Unlike the private fields above, these three are public and have no accessors; they default
     * to 0.
     */
    public int bannerStyle;
    public int buttonRowCount;
    public int buttonColumnCount;

    public ChannelItem() {
    }

    /**
     * Sets the four fields that place a channel in its group; everything else keeps its default
     * (0, null or 0f) until set.
     */
    public ChannelItem(int id, String name, int orderId, int selected) {
        this.id = id;
        this.name = name;
        this.orderId = orderId;
        this.selected = selected;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    public int getNodeType() {
        return nodeType;
    }

    public void setNodeType(int nodeType) {
        this.nodeType = nodeType;
    }

    public String getNodePic() {
        return nodePic;
    }

    public void setNodePic(String nodePic) {
        this.nodePic = nodePic;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public float getRatio() {
        return ratio;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public int getArticleType() {
        return articleType;
    }

    public void setArticleType(int articleType) {
        this.articleType = articleType;
    }

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    @Override
    public String toString() {
        // Prints only id, name, orderId and selected; the other fields are left out of the text.
        return "ChannelItem{id=" + id + ", name=" + name + ", orderId=" + orderId + ", selected=" + selected + "}";
    }
}
