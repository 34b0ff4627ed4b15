/*
 * Serializable value holder for one node of a tree list: its id, name, parent id and level, flags
 * for parent, children, expansion, liveness, cloud platform and atTerm, camera and node counts,
 * and a media IP and port. It has no behaviour beyond getters and setters, whose names carry b, n
 * and s prefixes that the fields lack.
 */
package szy.utility;

import java.io.Serializable;

public class NodeInfo implements Serializable {

	/**
	 * 表示这个node 在第几级（在树中）
	 */
	private int level;
	/**
	 * 是否有父级
	 */
	private boolean hasParent = true;
	/**
	 * 是否有子级
	 */
	private boolean hasChild = true;
	/**
	 * node 列表是否展开
	 */
	private boolean expanded = false;
	/**
	 * 节点是够存活
	 */
	private boolean alive = false;
	/**
	 * Reads the cloudDev flag, false unless set.
	 */
	public boolean isbCloudDev() {
		return cloudDev;
	}

	public void setbCloudDev(boolean bCloudDev) {
		this.cloudDev = bCloudDev;
	}

	/**
	 * 是否为云平台设备
	 */
	private boolean cloudDev = false;
	public boolean isbAlive() {
		return alive;
	}

	public void setbAlive(boolean bAlive) {
		this.alive = bAlive;
	}

	public int getnSxtCount() {
		return sxtCount;
	}

	public void setnSxtCount(int nSxtCount) {
		this.sxtCount = nSxtCount;
	}

	/**
	 * 摄像头个数
	 */
	private int sxtCount = 0;
	public int getnJieDianCount() {
		return jieDianCount;
	}

	public void setnJieDianCount(int nJieDianCount) {
		this.jieDianCount = nJieDianCount;
	}

	/**
	 * 节点个数
	 */
	private int jieDianCount = 0;

	/**
	 * Leaves the id, name and parent id null; flags and counts keep their field defaults.
	 */
	public NodeInfo() {

	}

	/**
	 * Sets eight fields through the setters; cloudDev, the two counts, atTerm, mediaIp and
	 * mediaPort keep their defaults (false, 0, 0, true, empty string, 0).
	 */
	public NodeInfo(String sNodeId, String sNodeName, boolean bHasParent,
			boolean bHasChild, String sParentId, int nLevel, boolean bExpanded,
			boolean bAlive) {
		setsNodeId(sNodeId);
		setsNodeName(sNodeName);
		setbHasParent(bHasParent);
		setbHasChild(bHasChild);
		setsParentId(sParentId);
		setnLevel(nLevel);
		setbExpanded(bExpanded);
		setbAlive(bAlive);
	}

	public boolean isbHasChild() {
		return hasChild;
	}

	public void setbHasChild(boolean bHasChild) {
		this.hasChild = bHasChild;
	}

	public int getnLevel() {
		return level;
	}

	public void setnLevel(int nLevel) {
		this.level = nLevel;
	}

	public String getsNodeId() {
		return nodeId;
	}

	public void setsNodeId(String sNodeId) {
		this.nodeId = sNodeId;
	}

	public String getsNodeName() {
		return nodeName;
	}

	public void setsNodeName(String sNodeName) {
		this.nodeName = sNodeName;
	}

	public boolean isbExpanded() {
		return expanded;
	}

	public void setbExpanded(boolean bExpanded) {
		this.expanded = bExpanded;
	}

	public String getsParentId() {
		return parentId;
	}

	public void setsParentId(String sParentId) {
		this.parentId = sParentId;
	}

	public boolean isbHasParent() {
		return hasParent;
	}

	public void setbHasParent(boolean bHasParent) {
		this.hasParent = bHasParent;
	}

	/**
	 * 所属 节点id
	 */
	private String parentId;
	/**
	 * node 名称
	 */
	private String nodeName;
	/**
	 * node id
	 */
	private String nodeId;

	public boolean isbAtTerm() {
		return atTerm;
	}

	/**
	 * atterm or not
	 */
	private boolean atTerm = true;

	/**
	 * Takes a boxed Boolean that is unboxed into the primitive field, so a null argument throws
	 * NullPointerException.
	 */
	public void setbAtTerm(Boolean bAtTerm) {
		this.atTerm = bAtTerm;
	}

	/**
	 * Empty string until set, not null, unlike the id, name and parent id.
	 */
	public String getsMediaIP() {
		return mediaIp;
	}

	public void setsMediaIP(String sMediaIP) {
		this.mediaIp = sMediaIP;
	}

	public int getnMediaPort() {
		return mediaPort;
	}

	public void setnMediaPort(int nMediaPort) {
		this.mediaPort = nMediaPort;
	}

	/**
	 * phone mediaip ,callphone
	 */
	private String mediaIp = "";
	/**
	 * phone mediaport,callphone
	 */
	private int mediaPort = 0;

}
