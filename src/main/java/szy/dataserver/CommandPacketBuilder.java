/*
 * Builds the binary control packets sent on the data channel: a pan/tilt command and an account
 * login. One shared instance assembles each packet in a 1024-byte buffer, which reset replaces at
 * the start of every build, and then copies the first cmdLength bytes into a new array. Only
 * getInstance is synchronized, so two threads building at once share that buffer and length.
 */
package szy.dataserver;

/*
 * 控制指令生成类
 */
public class CommandPacketBuilder {

	/** 当前长度 */
	private int length = 0;

	/**
	 * 字节缓存
	 */
	private byte[] buffer;

	/**
	 * 加入一个字节
	 * 
	 * @param data
	 * @return
	 */
	private boolean appendByte(byte data) {
		boolean bResult = false;
		// Bytes past the 1024-byte limit are not stored.
		if (length < 1024) {
			this.buffer[length] = data;
			length++;
		}

		return bResult;
	}

	/**
	 * 字符反转
	 * 
	 * @param szString
	 * @return
	 */
	private static String reverseString(String szString) {
		String szDest = "";
		// Walks the string from its last character to its first, so the 4-character marker comes
		// out reversed.
		for (int i = szString.length() - 1; i >= 0; i--) {

			szDest += szString.charAt(i);

		}
		return szDest;
	}

	/**
	 * 加入一个字节数组
	 * 
	 * @param data
	 * @param dataLength
	 * @return
	 */
	private boolean appendBytes(byte[] data, int dataLength) {
		boolean bResult = false;
		// An array that would run past 1024 bytes is rejected whole, and nothing is copied. The
		// builders here do not check the result.
		if (1024 < length + dataLength) {
			return bResult;
		}
		System.arraycopy(data, 0, this.buffer, length, dataLength);
		length += dataLength;
		bResult = true;
		return bResult;
	}

	/** 唯一实例 */
	private static CommandPacketBuilder instance = null;

	public static CommandPacketBuilder getInstance() {
		if (instance == null) { // 双重检查实现同步
			synchronized (CommandPacketBuilder.class) {
				if (instance == null) {
					instance = new CommandPacketBuilder();
				}
			}
		}
		return instance;
	}

	/** 置空 */
	private void reset() {
		this.buffer = null;
		this.buffer = new byte[1024];
		this.length = 0;
	}

	/**
	 * 构造云台指令
	 * 
	 * @param nFunc
	 *            功能
	 * @param nDirct
	 *            方向
	 * @param nSpeed
	 *            速度
	 */
	public byte[] buildPtzPacket(final int nFunc, final int nDirct,
			final int nSpeed) {

		byte[] cmdData = null;

		int cmdLength;

		this.reset();

		// Packet layout: 4 marker bytes, type byte 0x05, then function, direction and speed, 8
		// bytes in all. Each of the last three is cut to one byte, so a speed of 300 is sent as
		// 44.
		String strCmdMark = CommandPacketBuilder.reverseString("TCMD");
		byte[] byCmdMark = strCmdMark.getBytes();

		cmdLength = byCmdMark.length;

		byte byPacketNameLength = 0x05;

		cmdLength++; // 表示指令类型标识符

		cmdLength += 3; // 表示控制命令

		this.appendBytes(byCmdMark, byCmdMark.length);

		this.appendByte(byPacketNameLength);

		this.appendByte((byte) nFunc);
		this.appendByte((byte) nDirct);
		this.appendByte((byte) nSpeed);

		cmdData = new byte[cmdLength];
		System.arraycopy(this.buffer, 0, cmdData, 0, cmdData.length);

		return cmdData;

	}

	/*
	 * 添加认证指令
	 */
	public byte[] buildAuthPacket(String szAccount, String szPSW) {
		byte[] cmdData = null;

		int cmdLength;

		this.reset();
		// A null or empty password selects the account-only form: the command field holds 88888
		// and there is no password field.
		if (null == szPSW || "".equals(szPSW)) {
			String strFcmcCmd = "88888";
			byte[] byFcmcCmd = strFcmcCmd.getBytes();
			byte[] byUserNameMark = szAccount.getBytes();
			// The fields are fixed-width and zero-padded. An account longer than 30 bytes makes
			// arraycopy throw.
			byte[] byCmd = new byte[20];
			byte[] byAccout = new byte[30];
			System.arraycopy(byFcmcCmd, 0, byCmd, 0, byFcmcCmd.length);
			System.arraycopy(byUserNameMark, 0, byAccout, 0,
					byUserNameMark.length);

			String strCmdMark = CommandPacketBuilder.reverseString("TCMD");
			byte[] byCmdMark = strCmdMark.getBytes();

			// 得到总长度
			cmdLength = byCmdMark.length + byCmd.length + byAccout.length;
			cmdLength += 1; // 表示指令类型标识符

			// Written as marker, type 0x01, command field and account field: 4 + 1 + 20 + 30 = 55
			// bytes.
			this.appendBytes(byCmdMark, byCmdMark.length);
			this.appendByte((byte) 0x01);
			this.appendBytes(byCmd, byCmd.length);
			this.appendBytes(byAccout, byAccout.length);
			cmdData = new byte[cmdLength];
			System.arraycopy(this.buffer, 0, cmdData, 0, cmdData.length);

		} else {
			String strFcmcCmd = "1";
			byte[] byFcmcCmd = strFcmcCmd.getBytes();
			byte[] byUserNameMark = szAccount.getBytes();
			byte[] byPswMark = szPSW.getBytes();
			byte[] byCmd = new byte[20];
			byte[] byAccout = new byte[30];
			byte[] byPsw = new byte[30];
			System.arraycopy(byFcmcCmd, 0, byCmd, 0, byFcmcCmd.length);
			System.arraycopy(byUserNameMark, 0, byAccout, 0,
					byUserNameMark.length);
			System.arraycopy(byPswMark, 0, byPsw, 0, byPswMark.length);

			String strCmdMark = CommandPacketBuilder.reverseString("TCMD");
			byte[] byCmdMark = strCmdMark.getBytes();

			// 得到总长度
			cmdLength = byCmdMark.length + byCmd.length + byAccout.length
					+ byPsw.length;
			cmdLength += 1; // 表示指令类型标识符

			// Written as marker, type 0x01, command, account and password: 4 + 1 + 20 + 30 + 30 =
			// 85 bytes. A password longer than 30 bytes makes the copy above throw.
			this.appendBytes(byCmdMark, byCmdMark.length);
			this.appendByte((byte) 0x01);
			this.appendBytes(byCmd, byCmd.length);
			this.appendBytes(byAccout, byAccout.length);
			this.appendBytes(byPsw, byPsw.length);
			cmdData = new byte[cmdLength];
			System.arraycopy(this.buffer, 0, cmdData, 0, cmdData.length);
		}
		return cmdData;
	}
}
