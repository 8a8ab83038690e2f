package kd.bos.print.business.metedata.bean;

import kd.bos.dataentity.metadata.DataEntityTypeAttribute;

/**
 * 模板库模板多语言行（表 t_svc_printlibrary_l）
 */
@DataEntityTypeAttribute(name = "bos_print_library_l", tableName = "t_svc_printlibrary_l")
public class LibraryDesignMetadataL extends AbstractDesignMetadataL {
}
