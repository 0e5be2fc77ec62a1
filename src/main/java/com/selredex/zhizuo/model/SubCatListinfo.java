/*
 * Sub-category rows from the sublist array of a reply's data; null when the key is absent.
 */
package com.selredex.zhizuo.model;

import java.util.List;

/**
 * data of Article/getSubCatList.
 */
public class SubCatListinfo {
    public List<SubCatListbean> sublist;
}
