// The product's own approval bill creation extension, used when no other is registered: it keeps
// the calculation persons as they are.
package kd.swc.hsas.business.cal.impl;

import kd.sdk.swc.hsas.business.extpoint.approve.IApproveBillCreateExtPlugin;

public class DefaultApproveBillCreateExtPlugin implements IApproveBillCreateExtPlugin {
}
