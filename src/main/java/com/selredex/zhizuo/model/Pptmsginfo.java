/*
 * Wraps the article_msg array of a reply's data; Gson leaves it null when absent.
 */
package com.selredex.zhizuo.model;

import java.util.List;

/**
 * data of Article/getArticleMsg.
 */
public class Pptmsginfo {
    public List<Pptmsgbean> article_msg;
}
