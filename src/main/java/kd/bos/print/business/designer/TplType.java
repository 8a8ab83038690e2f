/*
 * Two kinds of template: ordinary print templates and template-library templates.
 */
package kd.bos.print.business.designer;

/**
 * 模板类别：打印模板、模板库模板
 */
public enum TplType {
	PrintTpl, LibraryTpl
}
