// Stand-in for the vendor player's listener: what LivePlayerControl reports, on the main thread.
package com.baidu.lightapp.plugin.videoplayer.coreplayer;

public interface LivePlayerControllerListener {
	void onPlayStatusChanged(LivePlayerControl.PLAYER_STATUS status, int arg1, int arg2);

	void onCacheStatusChanged(LivePlayerControl.CACHE_STATUS status);

	void onCachingUpdate(int percent);

	void onDurationUpdate(int duration);

	void onPositionUpdate(int position);

	void onError(int errCode);

	void onDebugInfoUpdate(String debugInfo);
}
