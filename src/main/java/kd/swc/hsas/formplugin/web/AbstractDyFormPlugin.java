/*
 * Base of this product's dynamic-form plug-ins (forms without an entity of their own, such as
 * confirmation dialogs); it adds nothing to the standard form plug-in.
 */
package kd.swc.hsas.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractDyFormPlugin extends AbstractFormPlugin {
}
