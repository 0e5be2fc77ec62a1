/*
 * Gson fills each field from the JSON key of the same name; a key that is absent leaves its field
 * null.
 */
package com.selredex.zhizuo.model;

/**
 * One article of Article/getArticleMsg.
 */
public class Pptmsgbean {
    public String article_id;
    public String title;
    public String content;
    public String pubtime;
    public String img;
    public String bigimg;
    public String file;
    public String href;
}
