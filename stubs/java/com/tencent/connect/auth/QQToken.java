// Stand-in for the QQ SDK's token (com.tencent.connect.auth): the signed-in QQ user's ids, and the
// nickname and picture that came with the sign-in result.
package com.tencent.connect.auth;

public class QQToken {
    public final String appId;
    public String openId;
    public String accessToken;
    public String expiresIn;
    public String nickname;
    public String figureurl;

    public QQToken(String appId) {
        this.appId = appId;
    }
}
