/*
 * Shows a new-client guide tip. The detail button opens a URL taken from the print parameters and
 * then closes the tip. On close, a checked "no notify" box is stored as "true" in the current
 * user's settings under a fixed key.
 */
package kd.bos.print.business.designer.plugin;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.print.business.utils.PrintParamUtils;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

public class NewClientGuideTipsPlugin extends AbstractFormPlugin {
    private static final String BTN_NONOTIFY = "checkboxfield_nonotify";
    private static final String BTN_DETAIL = "bar_detail";
    private static final String NOTIFY_UNIQUE_KEY = "bos_manageprinttpl_newclienttips";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_DETAIL);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        Boolean noNotify = (Boolean) this.getModel().getValue(BTN_NONOTIFY);
        // Only a checked box writes the setting; an unchecked one leaves any earlier saved value
        // untouched.
        if (noNotify) {
            UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(), NOTIFY_UNIQUE_KEY, Boolean.TRUE.toString());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control ctl = (Control) evt.getSource();
        String btKey = ctl.getKey();
        switch (btKey) {
            case BTN_DETAIL:
                // The URL is looked up by this plugin's name, and the tip closes right after
                // opening it.
                getView().openUrl(PrintParamUtils.getPrintUrlProperty("NewClientGuideTipsPlugin"));
                getView().close();
                break;
            default:
                break;
        }
    }
}
