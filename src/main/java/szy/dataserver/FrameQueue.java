/*
 * Synchronized FIFO of frames between the network listener and a decode thread. When 150 frames
 * are waiting, the backlog is discarded. Then, as at startup, frames are refused until one of type
 * 1 arrives, so the consumer resumes on a key frame.
 */
package szy.dataserver;

import java.util.LinkedList;

/**
 * 帧队列
 */
public final class FrameQueue {
	
	private boolean awaitingKeyFrame = true;
	private LinkedList frames = new LinkedList();

	/**
	 * 获取对象，同时从队列移出对象
	 * @return
	 */
	public final synchronized MediaFrame poll(){
		MediaFrame result = null;
		if (frames.size() > 0){
			result = (MediaFrame)frames.get(0);
			frames.remove(0);
		}
		return result;
	}
	
	/**
	 * 获得大小
	 * @return
	 */
	public final int size(){
		return frames.size();
	}
	
	/**
	 * 添加元素
	 * @param frame
	 * @return
	 */
	public final synchronized boolean offer(MediaFrame frame){
		boolean ret = false;
		// 200 * 3 / 4 is 150 frames.
		if (200 * 3  / 4 <= frames.size()){
			frames.clear();
			awaitingKeyFrame = true;
		}
		if (!awaitingKeyFrame || frame.getFrameType() == 1){		
			if (frames.add(frame)){
				awaitingKeyFrame = false;
				ret = true;
			}
		}
		return ret;
	}	
} //FrameQueue
