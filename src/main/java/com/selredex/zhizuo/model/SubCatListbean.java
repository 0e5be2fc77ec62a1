package com.selredex.zhizuo.model;

/**
 * One category of Article/getSubCatList; img is a URL or, for 查看全部, a resource id.
 */
public class SubCatListbean {
    public String cat_id;
    public String cat_name;
    public String img;
}
