/*
 * Default bank offer extension: keeps the standard export conditions unchanged. It runs when no
 * customer plug-in is registered on IPayDetailBankOfferExtPlugin.
 */
package kd.swc.hsas.business.bankoffer;

import kd.sdk.swc.hsas.business.extpoint.paydetail.IPayDetailBankOfferExtPlugin;

public class DefaultPayDetailBankOfferExtPlugin implements IPayDetailBankOfferExtPlugin {
}
