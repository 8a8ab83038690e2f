/*
 * Report produced by upgrading an old template. It holds fix tips grouped by kind, control counts,
 * and a score, a conversion rate and a remark as text. The constructor seeds the "error" and
 * "manual" lists, so callers can append to fixTips.get("error") or fixTips.get("manual") without a
 * null check. getFixTips returns the live map, so changes made through it land in this report.
 */
package kd.bos.print.business.metedata.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.print.business.metedata.transformer.convert.ConversionException;

/**
 * 旧模板升级报告
 */
public class MetaUpdatReport {
	// 按异常类型分类的修正提示：error 不可调整，manual 需自行调整
	private final HashMap<String, List<ConversionException>> fixTips = new HashMap<>(4);
	private int controlsNum;
	private int errorControlsNum;
	private String score;
	private String conversionRate;
	private String generalRemark;

	public MetaUpdatReport() {
		fixTips.put("error", new ArrayList<>());
		fixTips.put("manual", new ArrayList<>());
	}

	public HashMap<String, List<ConversionException>> getFixTips() {
		return fixTips;
	}

	public int getControlsNum() {
		return controlsNum;
	}

	public void setControlsNum(int controlsNum) {
		this.controlsNum = controlsNum;
	}

	public int getErrorControlsNum() {
		return errorControlsNum;
	}

	public void setErrorControlsNum(int errorControlsNum) {
		this.errorControlsNum = errorControlsNum;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public String getConversionRate() {
		return conversionRate;
	}

	public void setConversionRate(String conversionRate) {
		this.conversionRate = conversionRate;
	}

	public String getGeneralRemark() {
		return generalRemark;
	}

	public void setGeneralRemark(String generalRemark) {
		this.generalRemark = generalRemark;
	}
}
