/*
 * Sets up one camera stream: it creates the video and audio frame queues and a DataClient over
 * them, then starts a ConnectionThread that runs with this object as its context. The
 * five-argument Start first asks the given host over HTTP for the stream server's address, port
 * and check value, while the three-argument Start uses the given address directly. Errors are
 * reported through the SdkHandle's errorCallback. Stop shuts things down in order: receive thread,
 * control channel, then the video and audio decoders.
 */
package szy.dataserver;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class DataDispose {
	/**
	 * 服务器地址
	 */
	String serverIp = "";
	int serverPort = 0;
	String cameraId = "";
	/**
	 * Stays empty unless the HTTP Start finds a checkvalue in its reply.
	 */
	String checkValue = "";
	/**
	 * 接收数据的线程
	 */
	private ConnectionThread receiveThread;
	/**
	 * 控制通道
	 */
	DataClient controlChannel;
	/*
	 * 数据包队列
	 */
	FrameQueue videoQueue;
	FrameQueue audioQueue;

	// 视频解码线程
	VideoDecodeThread videoPlayer = null;

	/*
	 * 音频解码线程
	 */
	AudioDecodeThread audioThread = null;
	/**
	 * Handle
	 */
	SdkHandle handle = null;

	/**
	 * 是否再接收
	 */
	boolean receiving = true;
	/**
	 * 接收线程是否停止
	 */
	boolean receiveStopped = true;
	/**
	 * 是否已经开始接收图片
	 */
	private boolean started = false;

	void setReceiveActive(boolean active) {
		started = active;
	}

	/**
	 * True until setReceiveActive(true) is called.
	 */
	boolean isReceivePaused() {
		return !started;
	}

	public void NextVideoDecode() {
		if (videoPlayer != null) {
			videoPlayer.NextVideoDecode();
		}
	}

	public void SendPTZCommand(int nFunc, int nCtrl, int nSpeed) {
		try {
			// Before Start, or after Stop, controlChannel is null. The resulting exception is
			// caught and printed, and nothing is sent.
			if (controlChannel.isConnected()) {

				byte[] cmdData = CommandPacketBuilder.getInstance()
						.buildPtzPacket(nFunc, nCtrl, nSpeed);

				controlChannel.send(cmdData);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void SetSdkHandle(SdkHandle ssdkHandle) {
		this.handle = ssdkHandle;
	}

	public void Start(String strIpAddress, int Port, String sxtID) {
		// 启动一个线程来接受数据
		serverIp = strIpAddress;
		serverPort = Port;
		cameraId = sxtID;

		// Fresh queues are built on each Start and handed to the new DataClient.
		videoQueue = new FrameQueue();
		audioQueue = new FrameQueue();

		controlChannel = new DataClient(videoQueue, audioQueue);

		receiveThread = new ConnectionThread(this);
		receiveThread.start();
	}

	
	/**
	 * SDK接口 //连接到信令服务器 1、基于HTTP的方式
	 * 
	 * @param strIpAddress
	 * @param port
	 * @param sxtID
	 * @param username
	 * @param psw
	 */
	public void Start(String strIpAddress, int port, String sxtID,
			String username, String psw) {
		// 启动一个线程来接受数据

		// 信令
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			
			System.out.println("datadipose start");
			
			// The password is sent as Md5Util.md5Hex of psw, alongside the username and camera id.
			String url="http://" + strIpAddress + ":" + port
        			+ "/goform/RevDataIpad?commandid=20130131&type=View-CS&commandname=2003&username="+username+"&password="+Md5Util.md5Hex(psw)+"&devtype=4&cameraid="+sxtID;
        	HttpGet getMethod = new HttpGet(url);

			HttpResponse response = httpClient.execute(getMethod);
			int statusCode = response.getStatusLine().getStatusCode();
			System.out.println("response code:" + statusCode);

			// A non-200 status, an empty body, or a body without result=1 falls through to the -5
			// error below.
			if (HttpStatus.SC_OK == statusCode) {
				String xmlResponse = EntityUtils.toString(response.getEntity(), "utf-8");
				if (xmlResponse.length() > 0) {

					String strResultMark = "result=1";
					int nResultMarkPos = xmlResponse.indexOf(strResultMark);
					if (nResultMarkPos >= 0) {
						String strMarkServerIp = "serverip=";
						String strServerIP = "";
						String strServerPort = "";
                        
						String strCheckValueMark="checkvalue=";
						String strCheckValue="";
						
						// 获取checkvalue
						int ncheckValueMarkPos=xmlResponse.indexOf(strCheckValueMark);
						int ncheckValueEndPos=xmlResponse.indexOf("&", ncheckValueMarkPos);
						// The offset 11 is the length of checkvalue=, and the value runs to the
						// next &. The server IP is read the same way.
						strCheckValue=xmlResponse.substring(ncheckValueMarkPos+11,ncheckValueEndPos);
						
						int nServerIpPos = xmlResponse.indexOf(strMarkServerIp);
						int nEndPos = xmlResponse.indexOf("&", nServerIpPos);
						strServerIP = xmlResponse.substring(
								nServerIpPos + strMarkServerIp.length(),
								nEndPos);
						// 直接读取直到结束

						String strMarkServerPort = "serverport=";
						int nMarkPos = xmlResponse.indexOf(strMarkServerPort);
						// The port is everything after serverport= up to the end of the body, so
						// it has to be the last field. For example, a body ending in
						// serverport=8000 gives 8000, while trailing text makes parseInt throw and
						// report -6.
						strServerPort = xmlResponse.substring(nMarkPos
								+ strMarkServerPort.length());
						int nSerPort = Integer.parseInt(strServerPort);
						// 连接指定服务器

						this.serverIp = strServerIP;
						this.serverPort = nSerPort;
						this.cameraId = sxtID;
						
						this.checkValue=strCheckValue;
						
						videoQueue = new FrameQueue();
						audioQueue = new FrameQueue();
						controlChannel = new DataClient(videoQueue,
								audioQueue);
						receiveThread = new ConnectionThread(this);
						receiveThread.start();
						// Returning here skips the -5 error, and the finally block still shuts the
						// HTTP client down.
						return;
					}
				}
			}

		} catch (Exception e) {

			if (this.handle != null) {
				String strMsg = "连接控制服务器异常";
				// Any exception, including a failed parse or a missing field, is reported as -6.
				this.handle.errorCallback(-6, 0, strMsg);

			}
			e.printStackTrace();
			return;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		if (this.handle != null) {
			this.handle.errorCallback(-5, 0, "获取摄像头信息失败");
		}

	}

	/**
	 * 发送停止指令
	 * 
	 */
	public void Stop() {
		// 停止接收线程 释放Socket连接
		int count = 0;
		receiving = false;
		// Waits only while receiveStopped is false, checking every 100 ms. After seven sleeps,
		// about 700 ms, the receive thread is interrupted.
		while (!receiveStopped) {
			try {
				if (count > 6) {
					receiveThread.interrupt();
					break;
				}
				Thread.sleep(100);
				count++;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 关闭数据连接
		try {
			if (receiveThread != null) {
				receiveThread.interrupt();
				receiveThread = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (controlChannel != null) {
				controlChannel.disconnect(true); // 停止发送心跳包
				controlChannel = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Each decoder is released in its own try, so a failure in one does not skip the other.
		try {

			if (videoPlayer != null) {
				// 停止视频解码线程
				videoPlayer.release();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {

			if (audioThread != null) {
				// 停止音频解码线程
				audioThread.release();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
