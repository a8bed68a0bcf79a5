/*
 * Stand-in for Unity's UnityPlayerActivity, the engine's activity that the game's MainActivity
 * extends. It shows an empty view where the game would draw, and hands key events to the game
 * instead of to Activity's own handling, so Back does not finish it by itself.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.FrameLayout;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return true;
    }
}
