/*
 * Bean holding the columns shared by print-template and template-library rows: id, number, name,
 * data, type, isv, enable flag and modify version. AbstractTplService fills it from a queried row
 * in getDesignMeta and writes it back through insertRow and update. getlName maps to column fname
 * and getModifyVersion to fmodify_v through their property aliases. Blank values are filled in on
 * insert: tplType becomes "0", enable becomes "1", isv becomes the current ISVService id, and a
 * version of 0 or less becomes the current time.
 */
package kd.bos.print.business.metedata.bean;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.DataEntityPropertyAttribute;

/**
 * 模板行（打印模板、模板库模板共用的字段）
 */
public abstract class AbstractDesignMetadata {
	private String id;
	private String number;
	private LocaleString lName;
	private String data;
	// "0" 普通模板，"1" 系统预置模板
	private String tplType;
	/**
	 * A non-blank value that differs from the current ISVService id makes checkTplTypeAndIsv
	 * reject updates to the row.
	 */
	private String isv;
	/**
	 * Kept as raw column text; insertRow writes a blank value as "1".
	 */
	private String enable;
	// 模板版本号（毫秒），0 表示保存时取当前时间
	private long modifyVersion;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	/**
	 * 多语言名称
	 */
	@DataEntityPropertyAttribute(alias = "fname")
	public LocaleString getlName() {
		return lName;
	}

	public void setlName(LocaleString lName) {
		this.lName = lName;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getTplType() {
		return tplType;
	}

	public void setTplType(String tplType) {
		this.tplType = tplType;
	}

	public String getIsv() {
		return isv;
	}

	public void setIsv(String isv) {
		this.isv = isv;
	}

	public String getEnable() {
		return enable;
	}

	public void setEnable(String enable) {
		this.enable = enable;
	}

	@DataEntityPropertyAttribute(alias = "fmodify_v")
	public long getModifyVersion() {
		return modifyVersion;
	}

	public void setModifyVersion(long modifyVersion) {
		this.modifyVersion = modifyVersion;
	}
}
