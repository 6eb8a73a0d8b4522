// Stand-in for Unity's player activity: Unity is the host that loads these plug-ins and is not
// rebuilt here. BgPlayerService loads this class by name for its notification, and the tests and
// the example create the plug-ins on it, as Unity does.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
