package kd.bos.print.business.metedata.bean;

import kd.bos.dataentity.metadata.DataEntityTypeAttribute;

/**
 * 模板库模板（表 t_svc_printlibrary），数据中只有纸张、页面等版式
 */
@DataEntityTypeAttribute(name = "bos_print_library", tableName = "t_svc_printlibrary")
public class LibraryDesignMetadata extends AbstractDesignMetadata {
}
