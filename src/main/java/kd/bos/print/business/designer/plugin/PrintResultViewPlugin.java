/*
 * Backs a form that lists the attachments produced by one print task and lets the user preview or
 * download them. afterCreateNewData reads the task id from the form's custom parameters, loads the
 * task result and fills one entry row per attachment. Row clicks record the row that the per-row
 * preview and download operations act on. The toolbar runs batch preview, which opens one download
 * URL per selected row, or batch download, which copies the selected files into a temporary
 * folder, zips them and hands back one temporary URL. For xls exports every preview control is
 * hidden.
 */
package kd.bos.print.business.designer.plugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.dto.AppType;
import kd.bos.login.service.dto.BuildSecureUrlParam;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.print.business.metedata.service.TplFileUtil;
import kd.bos.servicehelper.login.LoginServiceHelper;
import kd.bos.svc.util.print.PrintFileUtil;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;

import org.apache.commons.io.IOUtils;

/**
 * PrintResultViewPlugin 打印结果页面预览插件
 */
public class PrintResultViewPlugin extends AbstractFormPlugin implements RowClickEventListener {

	private static final Log log = LogFactory.getLog(PrintResultViewPlugin.class);

	/**
	 * Set by entryRowClick and read by beforeDoOperation, so the per-row operations act on the
	 * last clicked row. The loop variables of the same name in the batch methods shadow this field
	 * and do not change it.
	 */
	private int rowIndex;

	/**
	 * 附件明细分录的标识
	 */
	private final static String ATTACH_DETAIL = "attachdetail";
	private final static String BTN_BATCH_PREVIEW = "batchpreview";
	private final static String BTN_BATCH_DOWNLOAD = "batchdownload";
	private final static String BASE_DIR = "bos_print_resultview";
	/**
	 * Resolves to the user's home directory plus APPDOWNLOAD. The static block normalizes it once
	 * at class load, before any zip work uses it.
	 */
	private static String WORK_DIR = System.getProperty("user.home") + File.separator + "APPDOWNLOAD";

	static {
		WORK_DIR = PrintFileUtil.normalize(WORK_DIR);
	}

	@Override
	public void initialize() {
		super.initialize();
		EntryGrid entryGrid = this.getControl(ATTACH_DETAIL);
		// Row clicks must be tracked so beforeDoOperation knows which attachment row its operation
		// targets.
		entryGrid.addRowClickListener(this);

		// 注册批量预览按钮
		this.addClickListeners(BTN_BATCH_PREVIEW);
		// 注册工具栏按钮（批量预览、批量下载）
		this.addItemClickListeners("advcontoolbarap");
	}

	public void itemClick(ItemClickEvent evt) {
		// Batch preview is reachable both as a toolbar item and as a plain clicked control, so it
		// is handled here and in click.
		if (BTN_BATCH_PREVIEW.equals(evt.getItemKey())) {
			batchPreview();
		} else if (BTN_BATCH_DOWNLOAD.equals(evt.getItemKey())) {
			// 批量下载按钮
			batchDownload();
		}
	}

	@Override
	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		String key = c.getKey();
		if (BTN_BATCH_PREVIEW.equals(key)) {
			batchPreview();
		}
	}

	/**
	 * 批量预览当前选中的行
	 */
	private void batchPreview() {
		EntryGrid entryGrid = this.getControl(ATTACH_DETAIL);
		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择需要预览的数据。", "PrintResultViewPlugin_0", "bos-print-business"));
			return;
		}
		// 顶部独立的打印任务ID
		Object taskId = this.getModel().getValue("taskid");
		// 从界面参数中获取应用类型，用来区分钉钉
		Object openSource = this.getView().getFormShowParameter().getCustomParam("openSource");
		// Each selected row opens its own URL, so three selected rows open three previews.
		for (int rowIndex : selectRows) {
			DynamicObject entryObj = this.getModel().getEntryRowEntity(ATTACH_DETAIL, rowIndex);
			// 当前行的附件ID
			Object attachId = entryObj.get("attachid");
			String downloadUrl = "api/print/download.do?taskId=%s&attachId=%s";
			// 下载接口
			downloadUrl = String.format(downloadUrl, taskId, attachId);
			// When openSource was not passed, String.valueOf yields "null", which does not match
			// the DingTalk name, so the plain openUrl branch runs.
			if (AppType.DingTalk.getName().equalsIgnoreCase(String.valueOf(openSource))) {
				dingPreview(this.getView(), "openUrl", downloadUrl);
			} else {
				this.getView().openUrl(downloadUrl);
			}
		}

	}

	/**
	 * 批量下载 压缩并返回url
	 */
	private void batchDownload() {
		EntryGrid entryGrid = this.getControl(ATTACH_DETAIL);
		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择需要下载的数据。", "PrintResultViewPlugin_2", "bos-print-business"));
			return;
		}
		// Ids are kept as strings so they can be matched against the ids of the freshly loaded
		// task result.
		List<String> attachIds = new ArrayList<>(selectRows.length);
		for (int rowIndex : selectRows) {
			DynamicObject entryObj = this.getModel().getEntryRowEntity(ATTACH_DETAIL, rowIndex);
			// 当前行的附件ID
			attachIds.add(String.valueOf(entryObj.get("attachid")));
		}

		// 顶部独立的打印任务ID
		Object taskId = this.getModel().getValue("taskid");
		PrtTaskResult prtResult = PrtTaskResultServiceHelper.getPrtResult(String.valueOf(taskId), false);
		List<PrtTaskResult.Attach> attachList = prtResult.getAttach();
		// 过滤选中项
		attachList = attachList.stream().filter(f -> attachIds.contains(f.getAttachId())).collect(Collectors.toList());
		String zipUrl = zipPdfAttachList(attachList, prtResult.getDiskType());
		// A null URL means zipping failed and was already logged, so no download is started.
		if (zipUrl != null) {
			this.getView().download(zipUrl);
		}
	}

	/**
	 * 把选择的pdf文件压缩打包到一个文件，再创建一个下载链接返回前端
	 * 
	 * @param attachList
	 *            附件对象列表
	 * @return {@link java.lang.String}
	 */
	private String zipPdfAttachList(List<PrtTaskResult.Attach> attachList, String diskType) {
		InputStream in = null;
		// 使用时间创建目录，避免并发操作
		String curDir = System.currentTimeMillis() + "";
		// The whole timestamped folder is removed in the finally block, so files copied into
		// localPath do not outlive the call.
		String curWorkPath = WORK_DIR + File.separator + curDir;
		String localPath = curWorkPath + File.separator + BASE_DIR;
		try {
			File file = new File(localPath);
			if (!file.exists()) {
				file.mkdirs();
			}
			for (PrtTaskResult.Attach attach : attachList) {
				String fileName = attach.getFileName();
				String filePath = attach.getFilePath();
				try (FileOutputStream fileOutputStream = new FileOutputStream(localPath + File.separator + fileName)) {
					// When diskType equals "2", the file is read through PrintFileUtil; otherwise
					// it comes from the attachment file service. Both streams are closed after
					// each copy.
					try (InputStream fileInputStream = "2".equals(diskType)
						? PrintFileUtil.getFileInputStream(filePath, "2")
						: FileServiceFactory.getAttachmentFileService().getInputStream(filePath)) {
						IOUtils.copy(fileInputStream, fileOutputStream, 2048);
					}
				}
			}

			// 设置压缩包名称
			String zipFileName = BASE_DIR;
			String firstPdfName;
			// The archive takes the first attachment's name up to its first dot, e.g.
			// "order.v2.pdf" becomes "order" and then "order.zip". An empty list or a blank first
			// name keeps "bos_print_resultview.zip".
			if (!CollectionUtils.isEmpty(attachList) && !StringUtils.isEmpty(firstPdfName = attachList.get(0).getFileName())) {
				zipFileName = firstPdfName.split("\\.")[0];
			}

			zipFileName = zipFileName + ".zip";
			String zipPath = TplFileUtil.zipFiles(zipFileName, localPath);
			java.nio.file.Path downloadPath = Paths.get(zipPath);
			in = Files.newInputStream(downloadPath);
			// The zip stream is opened here and closed in finally, before the folder is deleted.
			return PrintFileUtil.saveAsPrintTempUrl(in, zipFileName, false);
		} catch (Exception e) {
			// Any failure, including one in a single file copy, abandons the whole archive and
			// returns null.
			log.error(e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					log.error(e);
				}
			}
			TplFileUtil.deleteFiles(new File(curWorkPath));
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		boolean isDownloadOp = false;
		// Because of short-circuit evaluation, isDownloadOp is assigned only when the key is not
		// "preview", so it is true only for "download".
		if ("preview".equals(operateKey) || (isDownloadOp = "download".equals(operateKey))) {
			// Skips the operation when the last recorded row click reported a negative row.
			if (rowIndex < 0) {
				return;
			}
			// 顶部独立的打印任务ID
			Object taskId = this.getModel().getValue("taskid");
			DynamicObject entryObj = this.getModel().getEntryRowEntity(ATTACH_DETAIL, rowIndex);
			// 当前行的附件ID
			Object attachId = entryObj.get("attachid");
			String downloadUrl = "api/print/download.do?taskId=%s&attachId=%s";
			// 下载接口
			downloadUrl = String.format(downloadUrl, taskId, attachId);
			Object openSource = this.getView().getFormShowParameter().getCustomParam("openSource");
			if (isDownloadOp) {
				// The extra flag asks the endpoint for the attachment as a download, and the view
				// downloads it instead of opening it. The DingTalk branch below therefore applies
				// only to preview.
				downloadUrl += "&downloadAttach=true";
				this.getView().download(downloadUrl);
				return;
			}
			if (AppType.DingTalk.getName().equalsIgnoreCase(String.valueOf(openSource))) {
				dingPreview(this.getView(), "openUrl", downloadUrl);
			} else {
				this.getView().openUrl(downloadUrl);
			}
		}
	}

	private void dingPreview(IFormView view, String action, String url) {
		// A fresh short id is appended to the URL as printUid and also passed as the parameter
		// name and value to buildSecureAccessUrl, which returns the URL that is sent on.
		String printUid = Uuid8.generateShortUuid();
		url += "&printUid=" + printUid;
		BuildSecureUrlParam buildSecureUrlParam = new BuildSecureUrlParam();
		buildSecureUrlParam.setUrl(url);
		buildSecureUrlParam.setParamName("printUid");
		buildSecureUrlParam.setParamValue(printUid);
		url = LoginServiceHelper.buildSecureAccessUrl(buildSecureUrlParam);
		IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
		Map<String, Object> param = new HashMap<>(2);
		param.put("url", url);
		param.put("openStyle", "1");
		// Rather than calling openUrl, the secured URL is sent to the client as a named action
		// with openStyle "1".
		clientViewProxy.addAction(action, param);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// 顶部独立的打印任务ID
		Object taskId = formShowParameter.getCustomParam("taskId");
		// Without a task id the form stays empty and the entry grid gets no rows.
		if (Objects.isNull(taskId)) {
			return;
		}
		PrtTaskResult taskResult = PrtTaskResultServiceHelper.getPrtResult(String.valueOf(taskId));
		List<PrtTaskResult.Attach> attachList = taskResult.getAttach();
		this.getModel().setValue("taskid", taskId);
		// Rows are created up front, so index i in the loop matches each attachment's position in
		// the list.
		this.getModel().batchCreateNewEntryRow(ATTACH_DETAIL, attachList.size());
		int i = 0;
		// 附件子单据赋值
		for (PrtTaskResult.Attach attach : attachList) {
			this.getModel().setValue("attachid", attach.getAttachId(), i);
			this.getModel().setValue("filename", attach.getFileName(), i);
			// The file name cell is locked row by row, so users cannot edit the listed names.
			this.getView().setEnable(false, i, "filename");
			i++;
		}
		if (isXlsExport()) {
			hidePreviewForXls();
		}
	}

	@Override
	public void entryRowClick(RowClickEvent e) {
		rowIndex = e.getRow();
	}

	private boolean isXlsExport() {
		return "xls".equals(this.getView().getFormShowParameter().getCustomParam("expType"));
	}

	private void hidePreviewForXls() {
		this.getView().setVisible(false, new String[] {BTN_BATCH_PREVIEW});
		EntryGrid grid = this.getControl(ATTACH_DETAIL);
		// The listener runs as grid data is packaged, so it covers every row sent to the client.
		// Only operation-column items keyed "preview" are hidden, and download stays available.
		grid.addPackageDataListener(event -> {
			if (event.getSource() instanceof OperationColumn) {
				// 隐藏操作列中的预览按钮
				Object formatVal = event.getFormatValue();
				if(formatVal instanceof List){
					for (Object obj: (List)formatVal){
						if(obj instanceof OperationColItem){
							OperationColItem item = (OperationColItem)obj;
							if("preview".equals(item.getOperationKey())){
								item.setVisible(false);
							}
						}
					}
				}
			}
		});
	}
}
