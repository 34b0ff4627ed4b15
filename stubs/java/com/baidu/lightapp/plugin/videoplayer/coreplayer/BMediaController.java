// Stand-in for the vendor player's control bar: the app only declares a field of this type.
package com.baidu.lightapp.plugin.videoplayer.coreplayer;

public class BMediaController {
}
