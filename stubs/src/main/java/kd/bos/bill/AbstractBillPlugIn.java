// Stand-in for the host platform: base of bill form plug-ins (the model holds one row of the bill's entity).
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
