/*
 * Returns a new PrintTplCopyBuilder bound to the given data model on each call; the builder drives
 * copying of a print template.
 */
package kd.bos.print.business.designer.tplcopy.factory;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.print.business.designer.tplcopy.builder.ITplCopyBuilder;
import kd.bos.print.business.designer.tplcopy.builder.PrintTplCopyBuilder;

/**
 * 复制模板构建器工厂
 */
public class TplCopyFactory {

	public static ITplCopyBuilder getBuilder(IDataModel model, IFormView view) {
		return new PrintTplCopyBuilder(model);
	}
}
