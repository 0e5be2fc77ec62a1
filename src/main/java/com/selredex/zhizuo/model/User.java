package com.selredex.zhizuo.model;

import java.io.Serializable;

/**
 * What a download carries along (its extra1): the work's cover and name.
 */
public class User implements Serializable {
    public String img;
    public String name;
}
