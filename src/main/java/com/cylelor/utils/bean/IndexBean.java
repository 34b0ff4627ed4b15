/*
 * Holds one display entry as five strings: id, name, icon path, web link and sort number. Values
 * are set through the five-argument constructor or the setters, and are read through the getters
 * or the public fields.
 */
package com.cylelor.utils.bean;

public class IndexBean {
	
	public String id;//类目id
	public String name;//名称
	public String iconpath;//图标路径（下载路径）
	public String linkurl;//web链接路径
	public String sortId;//排序号

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public IndexBean(){
		
	}
	
	/**
	 * Arguments go to the fields in the order given, so the iconPath argument lands in the
	 * iconpath field.
	 */
	public IndexBean(String id, String name, String iconPath, String linkurl, String sortId) {
		super();
		this.id = id;
		this.name = name;
		this.iconpath = iconPath;
		this.linkurl = linkurl;
		this.sortId = sortId;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getIconpath() {
		return iconpath;
	}
	public void setIconpath(String iconPath) {
		this.iconpath = iconPath;
	}
	public String getLinkurl() {
		return linkurl;
	}
	public void setLinkurl(String linkurl) {
		this.linkurl = linkurl;
	}
	public String getSortId() {
		return sortId;
	}
	public void setSortId(String sortId) {
		this.sortId = sortId;
	}
	
}
