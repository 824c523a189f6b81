package com.dorlanix.tm.bean;

import java.util.List;

/**
 * A product review. Java, because callers read the star level both as item.level and as
 * getLevel(). createdDate is epoch ms; photo may be null.
 */
public class ScoreBean {
    private String content;
    private float level;
    private String createdDate;
    private List<String> photo;
    private UserBean user;
    private ProductDetail product;

    public String getContent() { return content; }
    public float getLevel() { return level; }
    public String getCreatedDate() { return createdDate; }
    public List<String> getPhoto() { return photo; }
    public UserBean getUser() { return user; }
    public ProductDetail getProduct() { return product; }
}
