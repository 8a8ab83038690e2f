/*
 * Result of upgrading one old template. It holds the template's id, code and localized name, the
 * detailed MetaUpdatReport, a compatibility value and a difference-analysis text. All fields are
 * plain settable values, and the 0 to 1 range of compatibility is not checked here. Because
 * compatibility is a BigDecimal, equals also compares scale, so 0.5 and 0.50 differ.
 */
package kd.bos.print.business.metedata.bean;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 旧模板升级结果
 */
public class MetaUpdateResult {
	// 旧模板id、编码、名称
	private String tplId;
	private String tplCode;
	private LocaleString tplName;
	private MetaUpdatReport metaUpdatReport;
	// 兼容度 0~1
	private BigDecimal compatibility;
	private String differenceAnalysis;

	public String getTplId() {
		return tplId;
	}

	public void setTplId(String tplId) {
		this.tplId = tplId;
	}

	public String getTplCode() {
		return tplCode;
	}

	public void setTplCode(String tplCode) {
		this.tplCode = tplCode;
	}

	public LocaleString getTplName() {
		return tplName;
	}

	public void setTplName(LocaleString tplName) {
		this.tplName = tplName;
	}

	public MetaUpdatReport getMetaUpdatReport() {
		return metaUpdatReport;
	}

	public void setMetaUpdatReport(MetaUpdatReport metaUpdatReport) {
		this.metaUpdatReport = metaUpdatReport;
	}

	public BigDecimal getCompatibility() {
		return compatibility;
	}

	public void setCompatibility(BigDecimal compatibility) {
		this.compatibility = compatibility;
	}

	public String getDifferenceAnalysis() {
		return differenceAnalysis;
	}

	public void setDifferenceAnalysis(String differenceAnalysis) {
		this.differenceAnalysis = differenceAnalysis;
	}
}
