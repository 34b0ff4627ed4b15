/*
 * Static helpers for command parsing, plus the command id every subclass inherits. Byte helpers
 * find a marker in a buffer and read little- or big-endian integers from it, and reverse and
 * toBytes turn a text marker into its reversed bytes. parseNodeList and parseCameraList turn
 * parallel comma-terminated lists from a key/value map into NodeInfo lists, taking one entry from
 * each list per item.
 */
package szy.command;

import java.util.LinkedList;
import java.util.Map;

import szy.utility.NodeInfo;
import szy.utility.SessionManager;

/**
 * 命令基类，封装了一些数据解析的静态方法。
 */
public class CommandBase {
	/**
	 * 命令id，取自会话管理器的下一个序号。
	 */
	protected String commandId = String.valueOf(SessionManager.getInstance().nextSeq());

	/**
	 * Tries each start i in desStr and counts how many bytes of sourceStr's default-charset
	 * encoding equal desStr[i+j]; positions past the end are skipped. Only a full count is a
	 * match. An empty sourceStr matches at 0, and an empty desStr gives -1. Example: "AB" in
	 * {'x','A','B'} is found at 1.
	 */
	public static int indexOf(String sourceStr, byte[] desStr){
		int nRet = -1;
		byte[] sourceBts = null;
		int nCount=0;
			
		
		sourceBts = sourceStr.getBytes();
		
		//遍历数据 从头开始遍历数据是否匹配
		for(int i=0; i<desStr.length; i++) {
			nCount=0;
			// 比较数据的正确性-- 头字节
			for(int j=0; j<sourceBts.length; j++) {				
					if(i+j<desStr.length && desStr[i+j] == sourceBts[j]) {
						nCount++;
					} 
				}
			//所有字节都匹配才表示相等
			if(nCount==sourceBts.length) {
				nRet= i;
				break;
			}
		}						
		return nRet;
	}
	
	/**
	 * 数据包标识在线路上按字节反序发送，如"TCMD"发送为"DMCT"
	 */
	public static byte[] toBytes(String mark) {
		// Chars are reversed before encoding, and the result is meant for the byte-array search.
		return reverse(mark).getBytes();
	}

	/**
	 * Returns the first index in desStr where pattern starts, or -1.
	 */
	public static int indexOf(byte[] pattern, byte[] desStr) {
		// The label lets the first mismatch jump to the next start. The loop bound keeps only
		// starts where the whole pattern fits, so no read goes past desStr, and an empty pattern
		// returns 0. Example: {2,3} in {1,2,3} fails at 0 and returns 1.
		search:
		for (int i = 0; i + pattern.length <= desStr.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (desStr[i + j] != pattern[j]) {
					continue search;
				}
			}
			return i;
		}
		return -1;
	}

	/**
	 * Finds the text as it is, not reversed.
	 */
	public static int indexOfString(String sourceStr, byte[] desStr) {
		// Searches sourceStr's bytes in their given order, unlike toBytes.
		return indexOf(sourceStr, desStr);
	}

	// 按小端序读取4字节整数，数据不足时返回-1
	public static int readInt(byte[] b, int offset) {
		if(b.length<offset+4) return -1;
		int value = 0;

		// The byte at offset gets shift 0 and the one at offset+3 gets shift 24, so
		// {0x01,0x02,0x00,0x00} gives 0x0201 = 513. Masking with 0xFF stops sign extension. A high
		// bit in the last byte makes the result negative.
		for (int i = offset+3; i >= offset; i--) {
		    int shift = (i-offset) * 8;
		    value += (b[i] & 0xFF) << shift;
		}		
		
		return value;
	}
	
	// isDirect为真时按小端序读取，否则按大端序读取
	public static long readLong(byte[] b, int offset,int length,Boolean isDirect) {
		// A null buffer, or one shorter than offset+length, returns -1. isDirect is unboxed below,
		// so a null value throws NullPointerException.
		if (b == null || b.length < offset + length) {
			return -1;
		}
		long value = 0;
		if (isDirect) {
			for (int i = offset + length - 1; i >= offset; i--) {
				int shift = (i - offset) * 8;
				// Adding 256 turns a negative byte into its unsigned value before it is shifted.
				value += (long)(b[i]<0 ? (b[i] + 256) : b[i]) << shift;
			}
		} else {
			for (int i = offset + length - 1; i >= offset; i--) {
				int shift = (i - offset) * 8;
				// The index mirrors i within the range, so the highest shift takes b[offset],
				// which makes this branch big-endian. With offset 0, length 2 and bytes
				// {0x01,0x02}, this branch gives 258, while the other gives 513.
				value += (long)(b[length - 1 + offset * 2 - i]<0 ? (b[length - 1 + offset * 2 - i] + 256)
						: b[length - 1 + offset * 2 - i]) << shift;
			}
		}
		return value;
	}
	
	public static String reverse(String str) {
    	String result = "";
    	int i;
    	for(i = str.length()-1; i >= 0; i--) {
    		result = result + str.charAt(i);
    	}
    	return result;
    }
	
    /**
     * Builds one NodeInfo per nodeidlist entry, taking the next entry from each of the other five
     * lists in step. A missing nodeidlist yields an empty list.
     */
    public static LinkedList parseNodeList(Map info) {
    	LinkedList nodeList = new LinkedList();
    	
		String nodeIdList = (String) info.get("nodeidlist");
		String nodeNameList = (String) info.get("nodenamelist");
		String parentIdList = (String) info.get("parentidlist");
		String activeList = (String) info.get("activelist");
		String cameraCountList = (String) info.get("subcameracountlist");
		String nodeCountList = (String) info.get("subnodecountlist");
		
		String tmpNodeIdList = nodeIdList;
		String tmpNodeNameList = nodeNameList;
		String tmpParentIdList = parentIdList;
		String tmpActiveList = activeList;
		String tmpCameraList = cameraCountList;
		String tmpNodeList = nodeCountList;
		
		if (tmpNodeIdList != null) {
			int nodeIdIndex = tmpNodeIdList.indexOf(",");
			// 根据,解析数据
			while (nodeIdIndex > 0) {
				NodeInfo item = new NodeInfo();
				try {
					item.setsNodeId(tmpNodeIdList.substring(0, nodeIdIndex));
					tmpNodeIdList = tmpNodeIdList.substring(nodeIdIndex + 1);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				if (tmpNodeNameList != null) {
					try {
						// When this list runs out of commas, substring(0, -1) throws. The
						// exception is printed and the field keeps NodeInfo's default.
						int nodeidIndex = tmpNodeNameList.indexOf(",");
						item.setsNodeName(tmpNodeNameList.substring(0,
								nodeidIndex));
						tmpNodeNameList = tmpNodeNameList.substring(nodeidIndex + 1);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				if (tmpParentIdList != null) {
					try {
						int nodeidIndex = tmpParentIdList.indexOf(",");

						item.setsParentId(tmpParentIdList.substring(0,
								nodeidIndex));
						tmpParentIdList = tmpParentIdList.substring(nodeidIndex + 1);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				if (tmpActiveList != null) {
					try {
						int nodeidIndex = tmpActiveList.indexOf(",");
						String value = tmpActiveList.substring(0, nodeidIndex);
						// The list advances before the number is parsed, so a non-numeric entry
						// leaves the flag unset but keeps the lists aligned. Only values above
						// zero set alive.
						tmpActiveList = tmpActiveList.substring(nodeidIndex + 1);
						if (Integer.valueOf(value) > 0) {
							item.setbAlive(true);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				if (tmpNodeList != null) {
					try {
						int nodeidIndex = tmpNodeList.indexOf(",");
						String value = tmpNodeList.substring(0, nodeidIndex);
						tmpNodeList = tmpNodeList.substring(nodeidIndex + 1);
						item.setnJieDianCount(Integer.valueOf(value));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				if (tmpCameraList != null) {
					try {

						int nodeidIndex = tmpCameraList.indexOf(",");
						String value = tmpCameraList.substring(0, nodeidIndex);
						tmpCameraList = tmpCameraList.substring(nodeidIndex + 1);
						item.setnSxtCount(Integer.valueOf(value));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				nodeList.add(item);
				nodeIdIndex = tmpNodeIdList.indexOf(",");
			}
		}
		return nodeList;
    }
    
	/**
	 * Works like parseNodeList, but the camera id is stored as the node id, and the at-term, PTZ,
	 * media IP and media port values are also filled in.
	 */
	public static LinkedList parseCameraList(Map info) {
		LinkedList cameraList = new LinkedList();

		// 摄像机ID
		String cameraIdList = (String) info.get("cameraidlist");
		// 摄像机名称
		String cameraNameList = (String) info.get("cameranamelist");
		// 父节点id
		String parentNodeIdList = (String) info.get("parentnodeidlist");
		// AtTerm列表
		String atTermList = (String) info.get("attermlist");
		// 是否在线
		String activeList = (String) info.get("activelist");
		// 云台
		String ptzFlagList = (String) info.get("ptzflaglist");
		// 服务器IP
		String serverIpList = (String) info.get("serveriplist");
		// 服务器端口
		String serverPortList = (String) info.get("serverportlist");

		String tmpCameraIdList = cameraIdList;
		String tmpCameraNameList = cameraNameList;
		String tmpParentNodeIdList = parentNodeIdList;
		String tmpAtTermList = atTermList;
		String tmpActiveList = activeList;
		String tmpPtzFlagList = ptzFlagList;
		String tmpServerIpList = serverIpList;
		String tmpServerPortList = serverPortList;
		try {
			// A null cameraidlist throws here and is caught by the outer try, so the method
			// returns an empty list.
			int cameraIdIndex = tmpCameraIdList.indexOf(",");
			// 根据,解析数据
			while (cameraIdIndex > 0) {
				NodeInfo item = new NodeInfo();
				try {
					item.setsNodeId(tmpCameraIdList.substring(0, cameraIdIndex));
					tmpCameraIdList = tmpCameraIdList.substring(cameraIdIndex + 1);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// 设置摄像机名称
				if (tmpCameraNameList != null) {
					try {
						int nodeidIndex = tmpCameraNameList.indexOf(",");
						item.setsNodeName(tmpCameraNameList.substring(0,
								nodeidIndex));
						tmpCameraNameList = tmpCameraNameList
								.substring(nodeidIndex + 1);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				// 设置父节点ID
				if (tmpParentNodeIdList != null) {
					try {
						int nodeidIndex = tmpParentNodeIdList.indexOf(",");

						item.setsParentId(tmpParentNodeIdList.substring(0,
								nodeidIndex));
						tmpParentNodeIdList = tmpParentNodeIdList
								.substring(nodeidIndex + 1);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				// 设置AtTerm标志
				if (tmpAtTermList != null) {
					try {
						int nodeidIndex = tmpAtTermList.indexOf(",");
						String value = tmpAtTermList.substring(0, nodeidIndex);
						tmpAtTermList = tmpAtTermList.substring(nodeidIndex + 1);
						// Unlike the alive and PTZ flags, this flag is set both ways: 0 gives
						// false and any other number gives true.
						item.setbAtTerm(Integer.valueOf(value) == 0 ? false : true);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				// 设置是否在线
				if (tmpActiveList != null) {
					try {
						int nodeidIndex = tmpActiveList.indexOf(",");
						String value = tmpActiveList.substring(0, nodeidIndex);
						tmpActiveList = tmpActiveList.substring(nodeidIndex + 1);
						if (Integer.valueOf(value) > 0) {
							item.setbAlive(true);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				// 设置是否有云台
				if (tmpPtzFlagList != null) {
					try {
						int nodeidIndex = tmpPtzFlagList.indexOf(",");
						String value = tmpPtzFlagList.substring(0, nodeidIndex);
						tmpPtzFlagList = tmpPtzFlagList.substring(nodeidIndex + 1);
						if (Integer.valueOf(value) > 0) {
							item.setbCloudDev(true);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				// 设置媒体IP
				if (tmpServerIpList != null) {
					try {
						int nodeidIndex = tmpServerIpList.indexOf(",");
						item.setsMediaIP(tmpServerIpList.substring(0, nodeidIndex));
						tmpServerIpList = tmpServerIpList.substring(nodeidIndex + 1);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				// 设置媒体数据端口
				if (tmpServerPortList != null) {
					try {
						int nodeidIndex = tmpServerPortList.indexOf(",");
						String value = tmpServerPortList.substring(0, nodeidIndex);
						tmpServerPortList = tmpServerPortList.substring(nodeidIndex + 1);
						item.setnMediaPort(Integer.valueOf(value));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				// 将摄像机对象加入摄像机列表中
				cameraList.add(item);
				cameraIdIndex = tmpCameraIdList.indexOf(",");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return cameraList;
	}
}
