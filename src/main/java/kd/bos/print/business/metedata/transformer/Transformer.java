/*
 * Converts a source template into a target under a new template id and reports a MetaUpdateResult.
 */
package kd.bos.print.business.metedata.transformer;

import kd.bos.print.business.metedata.bean.MetaUpdateResult;

/**
 * 模板转换器：把源模板转换到目标模板并给出转换结果
 */
public abstract class Transformer<S, T> {

	public abstract MetaUpdateResult transform(String newTplId, S source, T result);
}
