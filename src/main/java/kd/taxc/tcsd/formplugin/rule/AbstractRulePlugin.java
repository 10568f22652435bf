/*
 * Holds behaviour shared by rule bill forms. A new bill takes its org and rule type from the show
 * parameters. declaretype becomes mandatory whenever rulepurpose contains sjjt, checked on bind
 * and on each change of rulepurpose. Changing taxitem looks up the declare type through
 * TaxitemService for the org, the item and today's date, and writes it to declaretype. Subclasses
 * run these handlers through super before their own.
 */
package kd.taxc.tcsd.formplugin.rule;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.taxc.tcsd.business.rule.TaxitemService;

public class AbstractRulePlugin extends AbstractBillPlugIn {
    /**
     * A new rule opened from the rule centre takes the centre's org and rule type, before the
     * subclasses' defaults run.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.get("orgid") != null) {
            this.getModel().setValue("org", customParams.get("orgid"));
        }
        if (customParams.get("ruletype") != null) {
            this.getModel().setValue("ruletype", customParams.get("ruletype"));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        String rulepurpose = (String) this.getModel().getValue("rulepurpose");
        setDeclareTypeMustInput(rulepurpose);
    }
    /**
     * 切换规则用途时设置申报类型是否必录，切换税目时带出申报类型
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("rulepurpose".equals(name)) {
            // Only the first change row's new value is read.
            String rulepurpose = (String) e.getChangeSet()[0].getNewValue();
            setDeclareTypeMustInput(rulepurpose);
        } else if ("taxitem".equals(name)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // Reads the org and tax item ids from the data entity, so the lookup uses the item
            // just selected, dated today.
            String declareType = TaxitemService.findDeclareType(dataEntity.getLong("org.id"),dataEntity.getLong("taxitem.id"),new Date());
            this.getModel().setValue("declaretype",declareType);
        }

    }

    private void setDeclareTypeMustInput(String rulepurpose) {
        ComboEdit comboEdit = this.getControl("declaretype");
        // A null purpose, or one without sjjt, clears the requirement, so switching away from an
        // sjjt purpose undoes it.
        if (rulepurpose != null && rulepurpose.contains("sjjt")) {
            comboEdit.setMustInput(true);
        } else {
            comboEdit.setMustInput(false);
        }
    }
}
