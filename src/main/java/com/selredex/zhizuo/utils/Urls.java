package com.selredex.zhizuo.utils;

import com.selredex.zhizuo.fragments.DownloadFragment;

/**
 * State shared between screens: the fees from Article/version, the payment flags and the "my" tab.
 */
public class Urls {
    //下载、观看费用(元),Article/version返回前为空
    public static String fee_ppt;
    public static String fee_video;
    public static String fee_sucai;
    //支付完成
    public static boolean iszf;
    public static boolean hasPayed;
    //"我的"页面,退出登录后刷新
    public static DownloadFragment downloadFragment;
}
