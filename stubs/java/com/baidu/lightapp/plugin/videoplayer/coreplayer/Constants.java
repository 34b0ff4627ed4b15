// Stand-in for the vendor player's constants: the log level that the app hands the player.
package com.baidu.lightapp.plugin.videoplayer.coreplayer;

public class Constants {
	public enum LOGLEVEL {
		LOG_LEVEL_E
	}
}
