package com.selredex.zhizuo.model;

/**
 * One row of Article/getArticleList.
 */
public class ArticleListbean {
    public String article_id;
    public String title;
    public String img;
    public String href;
}
