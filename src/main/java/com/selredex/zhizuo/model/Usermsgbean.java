/*
 * Both arrays map to JSON keys of the same names. Each nested class takes only the fields it
 * declares from its entries.
 */
package com.selredex.zhizuo.model;

import java.util.List;

/**
 * data of User/getUserMsg.
 */
public class Usermsgbean {
    public List<usermsg> user_msg;
    public List<userdetail> user_detail;

    public static class usermsg {
        public String uid;
    }

    public static class userdetail {
        public String nickname;
        public String avatar;
    }
}
