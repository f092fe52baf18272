package com.garnevio.shouqilianmeng.activity;

import android.app.Activity;

/**
 * Stand-in: a screen of the larger program that this one only starts.
 */
public class UserReplyActivity extends Activity {
}
