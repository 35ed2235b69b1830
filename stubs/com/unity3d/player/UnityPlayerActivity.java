/*
 * Stand-in for the Unity engine's activity (Unity can't be had here). A plain Activity: the game
 * view it would host is not rebuilt, so KakaoCallActivity runs on top of an empty window.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
