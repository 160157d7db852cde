// The product's own approval bill extension, used when no other is registered: rule matches stand,
// report ids stay, and unknown report types get no view and no export.
package kd.swc.hsas.business.approve;

import kd.sdk.swc.hsas.business.extpoint.approve.IApproveBillExtPlugin;

public class DefaultApproveBillExtPlugin implements IApproveBillExtPlugin {
}
