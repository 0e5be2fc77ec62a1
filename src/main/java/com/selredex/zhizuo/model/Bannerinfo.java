package com.selredex.zhizuo.model;

import java.util.List;

/**
 * data of Banner/getBannerList.
 */
public class Bannerinfo {
    public List<Bannerbean> list;
}
