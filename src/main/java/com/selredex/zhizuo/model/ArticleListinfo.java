/*
 * Article rows parsed from a reply's data; list is null when the key is absent.
 */
package com.selredex.zhizuo.model;

import java.util.List;

/**
 * data of Article/getArticleList.
 */
public class ArticleListinfo {
    public List<ArticleListbean> list;
}
