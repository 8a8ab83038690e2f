package kd.bos.print.business.designer.tplcopy.builder;

import java.util.Map;

/**
 * 复制模板：构建新模板的数据
 */
public interface ITplCopyBuilder {

	/**
	 * @return 新模板数据（id仍为源模板id，用于读取源模板的多语言数据）
	 */
	Map build();
}
