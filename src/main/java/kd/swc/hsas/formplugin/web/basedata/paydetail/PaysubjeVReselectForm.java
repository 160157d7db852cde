/*
 * Declares a form plugin with no members, so it has only the default AbstractFormPlugin behavior.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail;

import kd.bos.form.plugin.AbstractFormPlugin;

public final class PaysubjeVReselectForm extends AbstractFormPlugin {

}
