/*
 * Empty plugin that adds nothing to AbstractBasePlugIn's inherited handling.
 */
package kd.swc.hsas.formplugin.web.cal;

import kd.bos.base.AbstractBasePlugIn;

public class HSASCalVirtualEditPlugin extends AbstractBasePlugIn {

}
