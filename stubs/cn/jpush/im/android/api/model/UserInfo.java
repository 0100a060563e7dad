// Stand-in for JMessage's cn.jpush.im.android.api.model.UserInfo (IM service not available here): an IM
// user's profile. The nickname is the user name until JMessageClient.putUser sets another.
package cn.jpush.im.android.api.model;

public class UserInfo {
    private final String userName;
    private final String appKey;
    private String nickname;
    /** Image URL, null when none is set. */
    private String avatar;

    public UserInfo(String userName, String appKey) {
        this.userName = userName;
        this.appKey = appKey;
        this.nickname = userName;
    }

    public String getUserName() {
        return userName;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
