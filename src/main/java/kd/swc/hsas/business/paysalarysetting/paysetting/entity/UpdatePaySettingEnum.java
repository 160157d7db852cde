// Product enum: how a salary file's pay setting is rebuilt from the pay rule.
package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

public enum UpdatePaySettingEnum {
    /** The rule's rows replace every row of the pay setting. */
    UPDATE_COVER
}
