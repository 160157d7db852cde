/*
 * Drives the p14/CalTaskNewTemplateEdit scenario against the calculation-task template form. A
 * manual run of the schedule creates a task and logs its creation, and a disabled template refuses
 * to run. A new template demands message templates for notified rows, and changing the effective
 * date asks for confirmation. Each test edits the scenario's data or steps in place before running
 * it. The assertions read only the log, the list of changes and the view's model.
 */
package kd.swc.hsas.formplugin.web.cal.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class CalTaskNewTemplateEditTest {
    @Test
    void manualRunCreatesTaskNamedByTheRuleAndLogsIt() {
        Scenario.Result r = ScenarioFiles.run("p14/CalTaskNewTemplateEdit");
        assertTrue(r.logged("comboItems notifyway [\"email\",\"sms\"]"));
        assertTrue(r.logged("confirm action_manaul_excutesch"));
        assertTrue(r.logged("message 调度作业已执行，请稍后查看核算任务创建日志。"));
        // The first change is the created task, whose name puts A and Z around 总部核算组 and which
        // points to template history 7. The second change is the inserted creation log with status
        // 1.
        assertTrue(r.changes.get(0).contains("\"name\":\"A-总部核算组-Z\"") && r.changes.get(0).contains("\"tasknewtplhis\":7"));
        assertTrue(r.changes.get(1).startsWith("inserted hsas_caltasknewlog") && r.changes.get(1).contains("\"status\":\"1\""));
    }

    @Test
    void manualRunNamesTheTaskFromTheSceneAndSetsPeriodRuleAndDates() {
        Scenario.Result r = ScenarioFiles.run("p14/CalTaskNewTemplateEdit", sc -> {
            JSONObject data = sc.getJSONObject("data");
            // With namebody D and payroll scene 61, the expected name is built from the scene name
            // 月薪 and the period name 本期, placed between A and Z.
            data.getJSONArray("hsas_caltasknewtpl").getJSONObject(0).fluentPut("namebody", "D").put("payrollscene", 61);
            data.put("hsas_payrollscene", JSONArray.parseArray("[ { \"id\": 61, \"name\": \"月薪\", \"calrule\": 91 } ]"));
            // Rule 91 has version 92 (boid 91, effective 2000-01-01), which the task must record
            // as calrulev while keeping calrule 91.
            data.put("hsas_calrule", JSONArray.parseArray("[ { \"id\": 91 }, { \"id\": 92, \"boid\": 91, \"bsed\": \"2000-01-01\" } ]"));
            data.getJSONArray("hsas_payrollgrp").add(JSONObject.parseObject("{ \"id\": 42, \"boid\": 41 }"));
            // Group version 42 of group 41 schedules scene 61 with period type 81.
            data.put("hsas_payrollgrpschis", JSONArray.parseArray("[ { \"id\": 71, \"payrollgroupv\": 42, \"payrollscene\": 61, \"periodtype\": 81 } ]"));
            // Period 701 of type 81 spans 2000-01-01 to 2099-12-31. The task therefore takes
            // period 701, and its pay date equals that period's end date.
            data.put("hsbs_calperiod", JSONArray.parseArray("[ { \"id\": 701, \"name\": \"本期\", \"periodtype\": 81,"
                + " \"startdate\": \"2000-01-01\", \"enddate\": \"2099-12-31\" } ]"));
        });
        String task = r.changes.get(0);
        assertTrue(task.contains("\"name\":\"A-月薪本期-Z\"") && task.contains("\"period\":701") && task.contains("\"calrule\":91"), task);
        assertTrue(task.contains("\"calrulev\":92") && task.contains("\"paydate\":\"2099-12-31 00:00:00\""), task);
    }

    @Test
    void disabledTemplateIsNotRun() {
        Scenario.Result r = ScenarioFiles.run("p14/CalTaskNewTemplateEdit", sc -> {
            sc.getJSONObject("data").getJSONArray("hsas_caltasknewtpl").getJSONObject(0).put("enable", "0");
            // The second step is dropped. The disabled template must refuse the run with the TPL01
            // message and leave no change.
            sc.getJSONArray("steps").remove(1);
        });
        assertTrue(r.logged("TPL01：禁用状态不允许手工执行调度计划。"));
        assertTrue(r.changes.isEmpty());
    }

    @Test
    void newTemplateNeedsMessageTemplateForNotifiedRows() {
        Scenario.Result r = ScenarioFiles.run("p14/CalTaskNewTemplateEdit", sc -> {
            // Without pkId the form opens as a new template, and its model must hold seven entry
            // rows.
            sc.remove("pkId");
            sc.put("steps", JSONArray.parseArray("[ { \"f7\": { \"field\": \"msgtemplate\", \"row\": 0 } },"
                + " { \"set\": { \"field\": \"notifyobj\", \"value\": \"2\", \"row\": 0 } }, { \"operation\": \"save\" } ]"));
        });
        assertEquals(7, r.view.getModel().getEntryEntity("entryentity").size());
        // Picking a message template before a notify way is chosen gives a tip. Setting notify
        // object 2 without a template makes the save fail for row 1.
        assertTrue(r.logged("notification.tip 请先选择通知方式"));
        assertTrue(r.logged("notification.tip 单据体第1行：指定通知对象时，必须选择对应的消息模板。"));
        String config = String.valueOf(r.view.getModel().getValue("notifyconfig"));
        // Although the save is refused, notifyconfig in the model must already hold notify object
        // 2 and the tasknewdatafail key.
        assertTrue(config.contains("\"notifyobj\":\"2\"") && config.contains("\"tasknewdatafail\""), config);
        assertTrue(r.changes.isEmpty());
    }

    @Test
    void changingEffectiveDateAsksAndCancelRestoresIt() {
        Scenario.Result r = ScenarioFiles.run("p14/CalTaskNewTemplateEdit",
            "[ { \"set\": { \"field\": \"bsed\", \"value\": \"2024-06-01\" } }, { \"operation\": \"save\" }, { \"confirm\": \"Cancel\" } ]");
        assertTrue(r.logged("confirm action_bred_change 修改生效日期后"));
        assertTrue(r.logged("operation save cancelled"));
        assertEquals("2024-01-01", new java.text.SimpleDateFormat("yyyy-MM-dd").format(r.view.getModel().getValue("bsed")));
        assertTrue(r.view.getModel().getValue("payrollgrp") != null);
    }

    @Test
    void enteringAnEffectiveDateWhereNoneWasStillLetsTheTemplateSave() {
        Scenario.Result r = ScenarioFiles.run("p14/CalTaskNewTemplateEdit", sc -> {
            // With no earlier bsed, the same edit saves without any confirm answer in the steps.
            // The payrollgrp set to 41 ends up empty in the model.
            sc.getJSONObject("data").getJSONArray("hsas_caltasknewtpl").getJSONObject(0).remove("bsed");
            sc.put("steps", JSONArray.parseArray("[ { \"set\": { \"field\": \"payrollgrp\", \"value\": 41 } },"
                + " { \"set\": { \"field\": \"bsed\", \"value\": \"2024-06-01\" } }, { \"operation\": \"save\" } ]"));
        });
        assertTrue(r.logged("operation save success=true"));
        assertTrue(r.view.getModel().getValue("payrollgrp") == null);
    }
}
