// Stand-in for the host platform: an open form; runs its plug-ins' life cycle, turns user actions into events, records what it shows.
package kd.bos.host;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.DataEntityProperty;
import kd.bos.dataentity.metadata.DataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.PrintDesigner;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.PackageDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PackageDataEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class HostView implements IFormView {
	private static final Map<String, String> OP_NAMES = Map.of("save", "保存", "submit", "提交", "unsubmit", "撤销", "delete", "删除",
			"new", "新增", "refresh", "刷新", "preview", "预览", "download", "下载");

	protected final FormShowParameter showParameter;
	protected final JSONObject view;
	protected final String kind;
	protected final HostView parent;
	protected final Map<String, Control> controls = new LinkedHashMap<>();
	protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
	protected final HostModel model;
	private final Map<String, String> cache = new HashMap<>();
	private final List<String> journal;
	private final List<String> messages = new ArrayList<>();
	private final List<String> openedUrls = new ArrayList<>();
	private final List<String> downloads = new ArrayList<>();
	private final List<FormShowParameter> shownForms = new ArrayList<>();
	private final List<Object[]> clientCalls = new ArrayList<>();
	private final Map<String, Boolean> visible = new HashMap<>();
	private final Map<String, Boolean> enabled = new HashMap<>();
	private final Map<FormShowParameter, HostView> childViews = new HashMap<>();
	private final List<FormShowParameter> returned = new ArrayList<>();
	private HostView lastChild;
	private Object returnedData;
	private boolean closed;
	private boolean loaded;

	private final IPageCache pageCache = new IPageCache() {
		@Override
		public String get(String key) {
			return cache.get(key);
		}

		@Override
		public void put(String key, String value) {
			cache.put(key, value);
		}

		@Override
		public void remove(String key) {
			cache.remove(key);
		}
	};

	private final IClientViewProxy proxy = new IClientViewProxy() {
		@Override
		public void addAction(String action, Object param) {
			// No client runs this action. It is only appended to clientCalls as ["action", action,
			// param] and written to the journal, whereas the platform's proxy sends it to the
			// client.
			clientCalls.add(new Object[] { "action", action, param });
			log("client action " + action + " " + param);
		}

		@Override
		public void invokeControlMethod(String controlKey, String method, Object... args) {
			// The call is recorded as [controlKey, method, args...] and logged. No control method
			// runs on a client, unlike on the platform.
			Object[] call = new Object[2 + args.length];
			call[0] = controlKey;
			call[1] = method;
			System.arraycopy(args, 0, call, 2, args.length);
			clientCalls.add(call);
			log("client call " + controlKey + "." + method + Arrays.toString(args));
		}
	};

	/** Opens a form by id (custom param pkId loads a bill's row). */
	public static HostView open(String formId, Map<String, Object> customParams) {
		FormShowParameter p = new FormShowParameter();
		p.setFormId(formId);
		if (customParams != null) {
			p.setCustomParams(customParams);
		}
		return open(p, null);
	}

	public static HostView open(FormShowParameter p, HostView parent) {
		JSONObject v = ViewRegistry.get(p.getFormId());
		if (v == null) {
			throw new IllegalArgumentException("no view file for form " + p.getFormId());
		}
		HostView hv = "list".equals(v.getString("kind")) ? new ListView(p, v, parent) : new HostView(p, v, parent);
		hv.start();
		return hv;
	}

	protected HostView(FormShowParameter p, JSONObject v, HostView parent) {
		this.showParameter = p;
		this.view = v;
		this.kind = v.getString("kind") == null ? "form" : v.getString("kind");
		this.parent = parent;
		this.journal = parent == null ? new ArrayList<>() : parent.journal;
		DataEntityType type = DataEntityType.get("bill".equals(kind) ? entity() : p.getFormId());
		Object pkId = p.getCustomParam("pkId");
		DynamicObject data = null;
		if ("bill".equals(kind) && pkId != null) {
			data = BusinessDataServiceHelper.loadSingle(pkId, entity());
			if (data == null) {
				throw new IllegalArgumentException("no " + entity() + " with id " + pkId);
			}
			loaded = true;
		}
		this.model = new HostModel(this, data != null ? data : BusinessDataServiceHelper.newDynamicObject(type));
		buildControls(type);
		for (Object cls : array("plugins")) {
			try {
				AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(cls.toString()).getDeclaredConstructor().newInstance();
				plugin.setView(this);
				plugins.add(plugin);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("cannot create plug-in " + cls, e);
			}
		}
	}

	private JSONArray array(String name) {
		JSONArray a = view.getJSONArray(name);
		return a == null ? new JSONArray() : a;
	}

	/** The entity of a bill or list (the view's "entity", else the form id). */
	public String entity() {
		String e = view.getString("entity");
		return e == null ? getFormId() : e;
	}

	private void buildControls(DataEntityType type) {
		for (Object o : array("controls")) {
			JSONObject c = (JSONObject) o;
			Control ctl;
			switch (c.getString("type")) {
			case "Button":
				ctl = new Button();
				break;
			case "Label":
				ctl = new Label();
				break;
			case "AttachmentPanel":
				ctl = new AttachmentPanel();
				break;
			case "EntryGrid":
				ctl = new EntryGrid();
				break;
			case "BillList":
				ctl = new BillList((BillList.RowSource) this);
				break;
			case "PrintDesigner":
				ctl = new PrintDesigner();
				break;
			case "Image":
				ctl = new Image();
				break;
			case "ComboEdit":
				ctl = new ComboEdit();
				break;
			case "BasedataEdit":
				ctl = new BasedataEdit();
				break;
			case "Toolbar":
				ctl = new Toolbar();
				break;
			case "OperationColumn":
				OperationColumn oc = new OperationColumn();
				oc.setParent(c.getString("parent"));
				c.getJSONArray("items").forEach(i -> oc.getItems().add(i.toString()));
				ctl = oc;
				break;
			default:
				throw new IllegalArgumentException("unknown control type " + c.getString("type"));
			}
			addControl(c.getString("key"), ctl);
			if (c.containsKey("visible")) {
				visible.put(c.getString("key").toLowerCase(), c.getBoolean("visible"));
			}
			if (c.containsKey("enabled")) {
				enabled.put(c.getString("key").toLowerCase(), c.getBoolean("enabled"));
			}
		}
		for (DataEntityProperty p : type.getProperties()) {
			if (p.isEntry()) {
				addControl(p.getName(), new EntryGrid());
				p.getItemType().getProperties().forEach(f -> addControl(f.getName(), fieldControl(f)));
			} else {
				addControl(p.getName(), fieldControl(p));
			}
		}
	}

	private static Control fieldControl(DataEntityProperty p) {
		return p.isBasedata() ? new BasedataEdit() : "combo".equals(p.getType()) ? new ComboEdit() : new Control();
	}

	private void addControl(String key, Control c) {
		if (!controls.containsKey(key.toLowerCase())) {
			c.setKey(key);
			controls.put(key.toLowerCase(), c);
		}
	}

	private void start() {
		run(() -> {
			EventObject e = new EventObject(this);
			plugins.forEach(AbstractFormPlugin::initialize);
			plugins.forEach(p -> p.registerListener(e));
			createData(e);
			plugins.forEach(p -> p.afterBindData(e));
		});
	}

	/** New data: afterCreateNewData (a loaded bill skips it); a list queries its rows. */
	protected void createData(EventObject e) {
		if (!loaded) {
			plugins.forEach(p -> p.afterCreateNewData(e));
		}
	}

	/** Runs plug-in code; a business exception is shown to the user as the host does. */
	protected void run(Runnable r) {
		try {
			r.run();
		} catch (KDException e) {
			message(e.getMessage());
		}
	}

	protected void log(String entry) {
		journal.add(getFormId() + ": " + entry);
	}

	private void message(String msg) {
		messages.add(msg);
		log("message " + msg);
	}

	void firePropertyChanged(DataEntityProperty p) {
		PropertyChangedArgs args = new PropertyChangedArgs(model, p);
		plugins.forEach(pl -> pl.propertyChanged(args));
	}

	// ---- IFormView ----

	public String getFormId() {
		return showParameter.getFormId();
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends Control> T getControl(String key) {
		return key == null ? null : (T) controls.get(key.toLowerCase());
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return showParameter;
	}

	@Override
	public <T> T getService(Class<T> type) {
		// Only IClientViewProxy is served here, and any other type, IPageCache included, gives
		// null. The platform also serves the page cache through getService, so code that asks for
		// it this way gets null in this stub; getPageCache returns it.
		return type == IClientViewProxy.class ? type.cast(proxy) : null;
	}

	@Override
	public IFormView getParentView() {
		return parent;
	}

	@Override
	public IDataModel getModel() {
		return model;
	}

	@Override
	public IPageCache getPageCache() {
		return pageCache;
	}

	@Override
	public void showTipNotification(String msg) {
		message(msg);
	}

	@Override
	public void showTipNotification(String msg, Integer delayMs) {
		// The delay is ignored. Like every notification and message here, the text is only added
		// to messages and the journal, whereas the platform shows it on the client.
		message(msg);
	}

	@Override
	public void showErrorNotification(String msg) {
		message(msg);
	}

	@Override
	public void showSuccessNotification(String msg) {
		message(msg);
	}

	@Override
	public void showMessage(String msg) {
		message(msg);
	}

	@Override
	public void showMessage(String title, String msg, MessageTypes type) {
		// The title and message type are dropped and only the text is recorded. The platform shows
		// a message box of that type.
		message(msg);
	}

	/** Records the parameter; a form with a view file opens as a child view. */
	@Override
	public void showForm(FormShowParameter p) {
		shownForms.add(p);
		log("showForm " + p);
		// A form without a registered view file is only recorded. One with a view file opens as a
		// child, and its plug-ins' initialize through afterBindData run before showForm returns.
		// The platform opens the form on the client instead.
		if (ViewRegistry.get(p.getFormId()) != null) {
			lastChild = open(p, this);
			childViews.put(p, lastChild);
		}
	}

	@Override
	public void openUrl(String url) {
		// Nothing is opened here: openUrl and download only record the url, while the platform
		// sends it to the client.
		openedUrls.add(url);
		log("openUrl " + url);
	}

	@Override
	public void download(String url) {
		downloads.add(url);
		log("download " + url);
	}

	/** Fires beforeClosed, marks the form closed and hands its returned data to the opener's callback. */
	@Override
	public void close() {
		if (closed) {
			return;
		}
		// Plug-ins cannot stop the close. This BeforeClosedEvent has no cancel flag, and no check
		// for unsaved changes is made, unlike the platform's event. No page is closed on a client
		// either.
		BeforeClosedEvent e = new BeforeClosedEvent(this);
		plugins.forEach(p -> p.beforeClosed(e));
		closed = true;
		log("closed");
		if (parent != null) {
			parent.childClosed(showParameter, returnedData);
		}
	}

	private void childClosed(FormShowParameter p, Object data) {
		if (returned.contains(p)) {
			return;
		}
		returned.add(p);
		log("child " + p.getFormId() + " closed, data " + data);
		CloseCallBack cb = p.getCloseCallBack();
		if (cb != null && cb.getPlugin() instanceof AbstractFormPlugin) {
			ClosedCallBackEvent e = new ClosedCallBackEvent(this, cb.getActionId(), data);
			run(() -> ((AbstractFormPlugin) cb.getPlugin()).closedCallBack(e));
		}
	}

	@Override
	public void returnDataToParent(Object data) {
		returnedData = data;
		log("returnData " + data);
	}

	@Override
	public void setVisible(Boolean v, String... keys) {
		for (String k : keys) {
			// Visibility and enablement are only stored in maps under the lower-cased key (key#row
			// for a row), which isVisible and isEnabled read back. No control on a client changes,
			// as it would on the platform.
			visible.put(k.toLowerCase(), v);
			log("visible " + k + "=" + v);
		}
	}

	@Override
	public void setEnable(Boolean v, String... keys) {
		for (String k : keys) {
			enabled.put(k.toLowerCase(), v);
			log("enable " + k + "=" + v);
		}
	}

	@Override
	public void setEnable(Boolean v, int row, String... keys) {
		for (String k : keys) {
			enabled.put(k.toLowerCase() + "#" + row, v);
			log("enable " + k + "[" + row + "]=" + v);
		}
	}

	@Override
	public OperationResult invokeOperation(String opKey) {
		return operate(opKey);
	}

	/** Nothing to send: the stand-in's views are updated in place. */
	@Override
	public void sendFormAction(IFormView view) {
	}

	// ---- user actions ----

	public void click(String key) {
		Control c = need(key);
		EventObject e = new EventObject(c);
		for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
			run(() -> l.click(e));
		}
	}

	/** A toolbar item click reaches the toolbars' item listeners; in a bill or list every plug-in gets it. */
	public void itemClick(String itemKey) {
		List<ItemClickListener> ls = new ArrayList<>();
		Object source = this;
		for (Control c : controls.values()) {
			if (c instanceof Toolbar) {
				source = c;
				((Toolbar) c).getItemClickListeners().stream().filter(l -> !ls.contains(l)).forEach(ls::add);
			}
		}
		if ("bill".equals(kind) || "list".equals(kind)) {
			plugins.stream().filter(l -> !ls.contains(l)).forEach(ls::add);
		}
		ItemClickEvent e = new ItemClickEvent(source, itemKey);
		ls.forEach(l -> run(() -> l.itemClick(e)));
	}

	public void customEvent(String name, String args) {
		CustomEventArgs e = new CustomEventArgs(this, name, args);
		plugins.forEach(p -> run(() -> p.customEvent(e)));
	}

	/** The last shown child with this form id returns data: an open child view returns it and closes. */
	public void closeChild(String formId, Object returnData) {
		for (int i = shownForms.size() - 1; i >= 0; i--) {
			FormShowParameter p = shownForms.get(i);
			if (p.getFormId().equals(formId) && !returned.contains(p)) {
				HostView child = childViews.get(p);
				if (child != null && !child.closed) {
					child.returnDataToParent(returnData);
					child.close();
				} else {
					childClosed(p, returnData);
				}
				return;
			}
		}
		throw new IllegalArgumentException("no open child form " + formId);
	}

	public void setValue(String key, Object value) {
		run(() -> model.setValue(key, value));
	}

	public void setValue(String key, Object value, int row) {
		run(() -> model.setValue(key, value, row));
	}

	/** Opens the F7 picker of a basedata field: fires beforeF7Select and records the picker's show parameter. */
	public FormShowParameter f7Select(String key) {
		BasedataEdit edit = need(key);
		DataEntityProperty p = model.getDataEntity().getDataEntityType().findProperty(key);
		FormShowParameter sp = new FormShowParameter();
		sp.setFormId(p == null ? key : p.getRefEntity());
		BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, sp);
		for (BeforeF7SelectListener l : edit.getBeforeF7SelectListeners()) {
			run(() -> l.beforeF7Select(e));
		}
		// No picker opens and no value is picked, unlike the platform's F7. The parameter is
		// recorded and at once marked as returned, so closeChild never matches it and no closed
		// callback follows.
		shownForms.add(sp);
		returned.add(sp);
		log("f7 " + sp);
		return sp;
	}

	/**
	 * Uploads a local file: it goes to the temp file cache (url) and, for an attachment panel, into the attachment file
	 * service (relativeUrl) and the panel's data; then the upload listeners get urls [{url, name, size}].
	 */
	public void upload(String controlKey, File file) {
		Control c = need(controlKey);
		byte[] bytes;
		try {
			bytes = Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		Map<String, Object> info = new LinkedHashMap<>();
		info.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(file.getName(), new ByteArrayInputStream(bytes), 7200));
		info.put("name", file.getName());
		info.put("size", bytes.length);
		log("upload " + info);
		if (c instanceof AttachmentPanel) {
			Map<String, Object> att = new LinkedHashMap<>(info);
			att.put("relativeUrl", FileServiceFactory.getAttachmentFileService().upload(file.getName(), new ByteArrayInputStream(bytes)));
			((AttachmentPanel) c).getAttachmentData().add(att);
			UploadEvent e = new UploadEvent(c, new Object[] { info });
			for (UploadListener l : new ArrayList<>(((AttachmentPanel) c).getUploadListeners())) {
				run(() -> l.upload(e));
			}
		}
	}

	/** Removes the uploaded files of an attachment panel and fires remove. */
	public void removeUpload(String controlKey) {
		AttachmentPanel panel = need(controlKey);
		UploadEvent e = new UploadEvent(panel, panel.getAttachmentData().toArray());
		panel.getAttachmentData().clear();
		log("removeUpload " + controlKey);
		for (UploadListener l : new ArrayList<>(panel.getUploadListeners())) {
			run(() -> l.remove(e));
		}
	}

	public void rowClick(String entryKey, int row) {
		EntryGrid grid = need(entryKey);
		model.setFocusRow(entryKey, row);
		RowClickEvent e = new RowClickEvent(grid, row);
		for (RowClickEventListener l : new ArrayList<>(grid.getRowClickListeners())) {
			run(() -> l.entryRowClick(e));
		}
	}

	/** Selects rows of an entry grid, or of a list by position. */
	public void selectRows(String controlKey, int... rows) {
		Control c = need(controlKey);
		if (c instanceof BillList) {
			((BillList) c).selectRows(rows);
		} else {
			((EntryGrid) c).selectRows(rows);
		}
	}

	/** The client posts the print designer's content. */
	public void postDesignerContent(String controlKey, Map<String, Object> content) {
		((PrintDesigner) need(controlKey)).setContent(content);
	}

	public void userClose() {
		run(this::close);
	}

	/** beforeDoOperation (cancellable) → the host's operation → afterDoOperation; null when cancelled. */
	public OperationResult operate(String opKey) {
		JSONArray ops = view.getJSONArray("operations");
		if (ops != null && !ops.contains(opKey)) {
			throw new IllegalArgumentException("form " + getFormId() + " has no operation " + opKey);
		}
		String name = OP_NAMES.get(opKey);
		FormOperate op = new FormOperate(opKey, name == null ? null : new LocaleString("zh_CN", name));
		BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selectedRows());
		log("operation " + opKey);
		for (AbstractFormPlugin p : plugins) {
			try {
				p.beforeDoOperation(before);
			} catch (KDException e) {
				message(e.getMessage());
				before.setCancel(true);
			}
			if (before.isCancel()) {
				break;
			}
		}
		if (before.isCancel()) {
			log("operation " + opKey + " cancelled");
			if (before.getCancelMessage() != null && !before.getCancelMessage().isEmpty()) {
				message(before.getCancelMessage());
			}
			return null;
		}
		// No operation service plug-ins or validators run here. runOperation only has fixed
		// handling for a bill's save, submit, unsubmit, delete, new and refresh, and any other
		// operation or form kind gives an empty result. The platform runs the operation as the
		// form's metadata configures it.
		OperationResult result = runOperation(opKey, before.getListSelectedData());
		AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, opKey, result);
		plugins.forEach(p -> run(() -> p.afterDoOperation(after)));
		if (result.isShowMessage()) {
			for (IOperateInfo i : result.getAllErrorOrValidateInfo()) {
				message(i.getMessage());
			}
		}
		afterOperation(opKey);
		log("operation " + opKey + " result " + result);
		return result;
	}

	protected ListSelectedRowCollection selectedRows() {
		return new ListSelectedRowCollection();
	}

	/** Bill operations on the model's row; other operations have no host action. */
	protected OperationResult runOperation(String opKey, ListSelectedRowCollection selected) {
		OperationResult r = new OperationResult();
		if (!"bill".equals(kind)) {
			return r;
		}
		EventObject e = new EventObject(this);
		switch (opKey) {
		case "save":
		case "submit":
		case "unsubmit":
		case "delete":
			r.setBillCount(1);
			entityOperation(opKey, entity(), model.getDataEntity(), r);
			break;
		case "new":
			model.setData(BusinessDataServiceHelper.newDynamicObject(entity()));
			plugins.forEach(p -> run(() -> p.afterCreateNewData(e)));
			plugins.forEach(p -> run(() -> p.afterBindData(e)));
			break;
		case "refresh":
			Object pk = model.getDataEntity().getPkValue();
			DynamicObject d = pk == null || Long.valueOf(0L).equals(pk) ? null : BusinessDataServiceHelper.loadSingle(pk, entity());
			if (d != null) {
				model.setData(d);
				plugins.forEach(p -> run(() -> p.afterBindData(e)));
			}
			break;
		default:
			break;
		}
		return r;
	}

	/** Runs after afterDoOperation (a list re-queries). */
	protected void afterOperation(String opKey) {
	}

	/** save / submit (billstatus B) / unsubmit (A) / delete of one row; a status that forbids it gives an error. */
	protected static void entityOperation(String opKey, String entity, DynamicObject d, OperationResult r) {
		boolean hasStatus = d.getDataEntityType().findProperty("billstatus") != null;
		String status = hasStatus ? d.getString("billstatus") : null;
		String error = null;
		if (hasStatus && "submit".equals(opKey) && "B".equals(status)) {
			error = "单据已提交，不能重复提交。";
		} else if (hasStatus && "unsubmit".equals(opKey) && !"B".equals(status)) {
			error = "单据不是已提交状态，不能撤销。";
		} else if (hasStatus && "delete".equals(opKey) && "B".equals(status)) {
			error = "已提交的单据不能删除。";
		}
		if (error != null) {
			r.getAllErrorOrValidateInfo().add(new OperateInfo(error, d.getPkValue()));
			return;
		}
		try {
			if ("delete".equals(opKey)) {
				DeleteServiceHelper.delete(entity, new Object[] { d.getPkValue() });
			} else {
				if (!"save".equals(opKey)) {
					d.set("billstatus", "submit".equals(opKey) ? "B" : "A");
				}
				SaveServiceHelper.save(d);
			}
			r.getSuccessPkIds().add(d.getPkValue());
		} catch (KDException e) {
			if (hasStatus) {
				d.set("billstatus", status);
			}
			r.getAllErrorOrValidateInfo().add(new OperateInfo(e.getMessage(), d.getPkValue()));
		}
	}

	/** Packs an entry grid's rows for the client: one map per row (field / operation column → value after the listeners). */
	public List<Map<String, Object>> gridData(String gridKey) {
		EntryGrid grid = need(gridKey);
		DynamicObjectCollection rows = model.getDataEntity().getDynamicObjectCollection(gridKey);
		List<Map<String, Object>> out = new ArrayList<>();
		for (int i = 0; i < rows.size(); i++) {
			Map<String, Object> m = new LinkedHashMap<>();
			for (DataEntityProperty p : rows.getItemType().getProperties()) {
				Control c = getControl(p.getName());
				m.put(p.getName(), pack(grid, c != null ? c : grid, rows.get(i).get(p.getName())));
			}
			for (Control c : controls.values()) {
				if (c instanceof OperationColumn && gridKey.equalsIgnoreCase(((OperationColumn) c).getParent())) {
					List<OperationColItem> items = new ArrayList<>();
					((OperationColumn) c).getItems().forEach(k -> items.add(new OperationColItem(k)));
					m.put(c.getKey(), pack(grid, c, items));
				}
			}
			out.add(m);
		}
		return out;
	}

	private static Object pack(EntryGrid grid, Control source, Object value) {
		PackageDataEvent e = new PackageDataEvent(source, value);
		for (PackageDataListener l : grid.getPackageDataListeners()) {
			l.packageData(e);
		}
		return e.getFormatValue();
	}

	@SuppressWarnings("unchecked")
	private <T extends Control> T need(String key) {
		Control c = getControl(key);
		if (c == null) {
			throw new IllegalArgumentException("form " + getFormId() + " has no control " + key);
		}
		return (T) c;
	}

	// ---- recorded state ----

	public List<String> messages() {
		return messages;
	}

	public List<String> openedUrls() {
		return openedUrls;
	}

	public List<String> downloads() {
		return downloads;
	}

	public List<FormShowParameter> shownForms() {
		return shownForms;
	}

	public List<Object[]> clientCalls() {
		return clientCalls;
	}

	public Object returnedData() {
		return returnedData;
	}

	public boolean isClosed() {
		return closed;
	}

	public Boolean isVisible(String key) {
		return visible.get(key.toLowerCase());
	}

	public Boolean isEnabled(String key) {
		return enabled.get(key.toLowerCase());
	}

	public Boolean isEnabled(String key, int row) {
		return enabled.get(key.toLowerCase() + "#" + row);
	}

	/** The last child form opened through showForm (null when none had a view file). */
	public HostView lastChild() {
		return lastChild;
	}

	/** All recorded state, for the shell's show. */
	public String describe() {
		StringBuilder sb = new StringBuilder("form " + getFormId() + (closed ? " (closed)" : "") + "\n");
		sb.append("  data: ").append(model.getDataEntity()).append('\n');
		for (Control c : controls.values()) {
			if (c instanceof EntryGrid && model.getDataEntity().getDataEntityType().findProperty(c.getKey()) != null) {
				sb.append("  grid ").append(c.getKey()).append(" selected=").append(Arrays.toString(((EntryGrid) c).getSelectRows()))
						.append(": ").append(gridData(c.getKey())).append('\n');
			} else if (c instanceof BillList) {
				sb.append("  list ").append(c.getKey()).append(":\n").append(c);
			} else if (c instanceof Label) {
				sb.append("  label ").append(c.getKey()).append(": ").append(((Label) c).getText()).append('\n');
			} else if (c instanceof AttachmentPanel) {
				sb.append("  attachments ").append(c.getKey()).append(": ").append(((AttachmentPanel) c).getAttachmentData()).append('\n');
			}
		}
		sb.append("  messages: ").append(messages).append("\n  openedUrls: ").append(openedUrls).append("\n  downloads: ").append(downloads)
				.append("\n  shownForms: ").append(shownForms).append("\n  clientCalls: ");
		clientCalls.forEach(c -> sb.append(Arrays.deepToString(c)).append(' '));
		sb.append("\n  visible: ").append(visible).append("\n  enabled: ").append(enabled).append("\n  pageCache: ").append(cache)
				.append("\n  returnedData: ").append(returnedData);
		return sb.toString();
	}

	/** Everything this form and its children showed, in order ("formId: what"). */
	public List<String> journal() {
		return journal;
	}
}
