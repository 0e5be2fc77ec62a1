package com.selredex.zhizuo.model;

/**
 * One page of Banner/getBannerList.
 */
public class Bannerbean {
    public String img;
}
