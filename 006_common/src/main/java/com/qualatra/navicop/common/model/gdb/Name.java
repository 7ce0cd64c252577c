/*
 * A plain bean for one name record with no logic beyond getters and setters. Fields start at their
 * Java defaults: ids and the source flag at 0, and the language, name and phonetic strings null
 * until set. Readers of a partly filled record therefore need to expect null text. Equality is by
 * identity, since equals and hashCode are not overridden.
 */
package com.qualatra.navicop.common.model.gdb;

/**
 * 名称基类：一条名称记录（名称号、名称组、语言、名称、发音、来源）
 */
public class Name {
	// 名称号
	private long nameId;
	// 名称组号
	private long nameGroupId;
	// 语言代码
	private String langCode;
	// 名称
	private String name;
	// 发音
	private String namePhonetic;
	// 来源标识
	private byte srcFlag;

	public long getNameId() {
		return nameId;
	}

	public void setNameId(long nameId) {
		this.nameId = nameId;
	}

	public long getNameGroupId() {
		return nameGroupId;
	}

	public void setNameGroupId(long nameGroupId) {
		this.nameGroupId = nameGroupId;
	}

	public String getLangCode() {
		return langCode;
	}

	public void setLangCode(String langCode) {
		this.langCode = langCode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNamePhonetic() {
		return namePhonetic;
	}

	public void setNamePhonetic(String namePhonetic) {
		this.namePhonetic = namePhonetic;
	}

	public byte getSrcFlag() {
		return srcFlag;
	}

	public void setSrcFlag(byte srcFlag) {
		this.srcFlag = srcFlag;
	}
}
