// Stand-in for TapTap sign-in (TapTap's servers are not rebuilt): one local player, kept until logout.
package com.taptap.sdk.login;

import android.app.Activity;
import android.util.Log;

import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;

import java.util.Arrays;
import java.util.UUID;

public final class TapTapLogin {
    private static TapTapAccount currentAccount;

    private TapTapLogin() {
    }

    public static void loginWithScopes(Activity activity, String[] scopes, TapTapCallback<TapTapAccount> callback) {
        if (!TapTapSdk.isInitialized()) {
            callback.onFail(new TapTapException("TapTapSdk.init has not run"));
            return;
        }
        TapTapAccount account;
        synchronized (TapTapLogin.class) {
            if (currentAccount == null) {
                // The ids are made up locally and change after each logout, whereas the real SDK
                // gets the account from TapTap's authorization.
                String id = UUID.randomUUID().toString().replace("-", "");
                currentAccount = new TapTapAccount("open_" + id, "union_" + id, "Local player", "");
            }
            account = currentAccount;
        }
        Log.i("TapTapLogin", "signed in " + account.getOpenId() + " with scopes " + Arrays.toString(scopes));
        callback.onSuccess(account);
    }

    public static synchronized TapTapAccount getCurrentTapAccount() {
        return currentAccount;
    }

    public static synchronized void logout() {
        currentAccount = null;
    }
}
