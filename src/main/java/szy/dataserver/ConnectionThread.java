/*
 * Drives the receive side of a DataDispose owner. While owner.receiving stays true, it connects
 * and authenticates owner.controlChannel through tryConnect, then waits about a second at a time
 * for the channel to report received data. The first data starts one VideoDecodeThread and one
 * AudioDecodeThread on the owner's queues. Runs of failures lead to forced disconnects and then to
 * an error callback on owner.handle (codes -1, -2, 0, -3 or -4) before the loop exits.
 * owner.receiveStopped is false while run executes and true once it returns.
 */
package szy.dataserver;

/**
 * 连接转发的线程
 *
 */
final class ConnectionThread extends Thread {
	private DataDispose owner;
	
	ConnectionThread(DataDispose owner){
		super();
		this.owner = owner;
	}
	
	//连接服务器，并进行认证
	private boolean tryConnect()
    {
        // Makes at most three attempts (attempts 0 to 2). Each failed connect sleeps 200 ms, and
        // each auth packet left unanswered for 3 seconds causes a disconnect. True means the
        // server answered, whatever the login code, and any exception ends the tries with false.
        boolean flag = false;
        int attempts = 0;
        while (owner.receiving && attempts <= 2)
        {
            try
            {
            	//连接服务器
                if ((!owner.receiving || owner.controlChannel.isConnected()) || owner.controlChannel.connect(owner.serverIp, owner.serverPort))
                {
                    byte[] p = CommandPacketBuilder.getInstance().buildAuthPacket(owner.cameraId, owner.checkValue);
                    //进行认证
                    if (!owner.controlChannel.sendAndWait(p, 3))
                    {
                        owner.controlChannel.disconnect(false);
                        attempts++;
                    }
                    else
                    {
                        flag = true;
                        break;
                    }
                }
                else
                {
                    Thread.sleep(200);
                    attempts++;
                }
            }
            catch (Exception exception)
            {
            	exception.printStackTrace();
            	break;
            }
        }
        return flag;
    }

	@Override
	public final void run(){
		owner.receiveStopped = false;
		owner.setReceiveActive(true);
		int retryCount = 0;
		int failCount = 0;
		while (owner.receiving){
			try{
				int loginResult;
				if (owner.isReceivePaused()){
					Thread.sleep(200);				
				}else{
					// failCount counts consecutive one-second waits with no data. At 7 and 14 the
					// channel is dropped so the next pass reconnects, and past 15 the loop gives
					// up with -3.
					if (failCount > 6 && failCount % 7 == 0){
						owner.controlChannel.disconnect(false);
					}
					if (failCount > 15){
						if (owner.handle != null){
							owner.handle.errorCallback(-3, 0, "获取摄像头视频数据失败");
						}
						break;
					}else if (retryCount <= 2){
						//当连接服务器失败时，自动重新连接
						if (!owner.controlChannel.isConnected()){
							// Each failed tryConnect round adds one to retryCount. After three
							// failed rounds retryCount is 3, and the next pass takes the else
							// branch that reports -4.
							if (tryConnect()){
								retryCount = 0;
							}else{
								owner.controlChannel.disconnect(false);
								retryCount++;
								continue;
							}
							//验证结果
							loginResult = owner.controlChannel.getLoginResult();
							// A login result of 0 or below ends the thread even when no handle is
							// set. -1 and -2 get their own codes, and any other value is reported
							// as 0.
							if (loginResult <= 0){
								if (owner.handle != null){
									loginResult = owner.controlChannel.getLoginResult();
									if (loginResult == -1){
										int viewerLimit = owner.controlChannel.getViewerLimit();
										owner.handle.errorCallback(loginResult, viewerLimit, "观看人数达到上限");
										break;
									}
									if (loginResult == -2){
										owner.handle.errorCallback(loginResult, 0, "摄像头观看验证码不对");
										break;
									}
									owner.handle.errorCallback(0, 0, "登陆转发服务器失败");
								}
								break;
							}
						}
						// 进行视频解码并显示,true表示有剩余数据
						if (owner.controlChannel.waitForData(1)){
							// Created only on the first data; later passes find them set and reuse
							// them.
							if (owner.videoPlayer == null){
								owner.videoPlayer = new VideoDecodeThread(owner.handle, owner.videoQueue);
								owner.videoPlayer.start();
							}
							if (owner.audioThread == null){
								owner.audioThread = new AudioDecodeThread(owner.handle, owner.audioQueue);
								owner.audioThread.start();
							}
							Thread.sleep(1000);
							failCount = 0;
						}else{
							failCount++;
						}
					} else{
						if (owner.handle != null){
							owner.handle.errorCallback(-4, 0,"连接转发服务器异常");
						}
						break;
					}
				}
			}catch (Exception e){
				// Exceptions are printed and the loop carries on while owner.receiving is true.
				e.printStackTrace();
			}
		}
		owner.receiveStopped = true;
		super.run();
	}
}
