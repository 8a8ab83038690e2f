/*
 * An unchecked exception used as a record of one conversion problem. Source and name identify what
 * was affected, type and handling say how it is reported, the message explains it, and weight is
 * the score it costs. The converters here add it to a ConvertResult's error list instead of
 * throwing it.
 */
package kd.bos.print.business.metedata.transformer.convert;

/**
 * 转换异常：记录不能完全转换的内容、处理方式和扣分权重
 */
public class ConversionException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	// 出问题的控件或模板
	private final String source;
	private final String name;
	// error 或 manual，即报告fixTips的分类
	private final String conversionExceptionType;
	// 处理方式
	private final String handling;
	private final int weight;

	public ConversionException(String source, String name, String type, String handling, String message, int weight) {
		super(message);
		this.source = source;
		this.name = name;
		this.conversionExceptionType = type;
		this.handling = handling;
		this.weight = weight;
	}

	public String getSource() {
		return source;
	}

	public String getName() {
		return name;
	}

	public String getConversionExceptionType() {
		return conversionExceptionType;
	}

	public String getHandling() {
		return handling;
	}

	public int getWeight() {
		return weight;
	}
}
