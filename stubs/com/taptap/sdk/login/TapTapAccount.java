// Stand-in for the TapTap SDK's TapTapAccount: the signed-in player, read by reflection.
package com.taptap.sdk.login;

public class TapTapAccount {
    private final String openId;
    private final String unionId;
    private final String name;
    private final String avatar;

    TapTapAccount(String openId, String unionId, String name, String avatar) {
        this.openId = openId;
        this.unionId = unionId;
        this.name = name;
        this.avatar = avatar;
    }

    public String getOpenId() {
        return openId;
    }

    public String getUnionId() {
        return unionId;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }
}
