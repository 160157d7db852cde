package kd.swc.hsas.formplugin.web.guide;

/**
 * Description: 单个核算任务确认插件
 */
public final class SingleCalTaskConfirmPlugin extends CalCalPersonFormPlugin {
}
