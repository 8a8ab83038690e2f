/*
 * Pairs one converted control with a mutable list of conversion problems; the list starts empty
 * and converters add to it after building the result.
 */
package kd.bos.print.business.metedata.transformer.convert.converter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.print.business.metedata.transformer.convert.ConversionException;

/**
 * 单个控件的转换结果：新控件及其转换异常
 */
public class ConvertResult<T> {
	private final T target;
	private final List<ConversionException> errors = new ArrayList<>();

	public ConvertResult(T target) {
		this.target = target;
	}

	public T getTarget() {
		return target;
	}

	public List<ConversionException> getErrors() {
		return errors;
	}
}
