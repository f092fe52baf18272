package com.garnevio.shouqilianmeng.stubs;

import android.content.Context;

/**
 * Stand-in of the sign-in, whose login screen is not in this program: it writes the signed-in
 * user into the "PD" preferences, where the app reads cust_userId.
 */
public class SignIn {
    public static void signIn(Context context, String userId) {
        context.getSharedPreferences("PD", Context.MODE_PRIVATE).edit()
                .putString("cust_userId", userId).commit();
    }
}
