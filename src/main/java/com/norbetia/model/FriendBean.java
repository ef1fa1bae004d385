/*
 * Holds one friend entry as seven string fields that are set and read through plain accessors,
 * with no validation. Every field is null until its setter runs. PinyinComparator sorts lists of
 * these entries by sLetters.
 */
package com.norbetia.model;

/************************************************************
 ******** 好友实体类
 ************************************************************/

public class FriendBean {
	/**
	 * sLetters must be set before sorting. PinyinComparator calls equals on it, so a null value
	 * throws NullPointerException.
	 */
	private String sUid, sName, sHead, sSex, sClass, sProfile, sLetters;

	public void setSUid(String sUid) {
		this.sUid = sUid;
	}

	public void setSName(String sName) {
		this.sName = sName;
	}

	public void setSHead(String sHead) {
		this.sHead = sHead;
	}

	public void setSSex(String sSex) {
		this.sSex = sSex;
	}

	public void setSClass(String sClass) {
		this.sClass = sClass;
	}

	public void setSProfile(String sProfile) {
		this.sProfile = sProfile;
	}

	public void setSLetters(String sLetters) {
		this.sLetters = sLetters;
	}

	public String getSUid() {
		return sUid;
	}

	public String getSName() {
		return sName;
	}

	public String getSHead() {
		return sHead;
	}

	public String getSSex() {
		return sSex;
	}

	public String getSClass() {
		return sClass;
	}

	public String getSProfile() {
		return sProfile;
	}

	public String getSLetters() {
		return sLetters;
	}

}
