/*
 * Drives the rule-editing form for tax items, their sub tax items and data-source tables.
 * beforeF7Select sends each lookup to its own handler: tax items are limited by long number and,
 * from a cutoff date on, by the currently valid tax rate record; sub tax items by the chosen tax
 * item; tables by a rule code derived from the tax item number. propertyChanged keeps dependent
 * fields consistent. Choosing a tax item sets taxation through setTaxation, makes subtaxitem
 * required for number "02001" and drops a sub tax item of another parent. Turning off suitable
 * clears deductioncode, and three table entity names force the row's datatype to "zjqs".
 */
package kd.taxc.tcsd.formplugin.rule;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.tree.TreeFilterParameter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class YshtRulePlugin extends AbstractRulePlugin implements BeforeF7SelectListener {
	/**
	 * Fallback code for tax item numbers with no entry in ruleCodeMap; tableBeforeF7 always
	 * includes it as well.
	 */
	private final static String DEFAULT_RULE_CODE = "RULE-CSD-CON-0000";
	/**
	 * Maps tax item numbers "001" through "010" to rule codes; it is filled once in the static
	 * block and only read afterwards.
	 */
	private static Map<String, String> ruleCodeMap = new HashMap<>();

	static {
		ruleCodeMap.put("001", "RULE-CSD-CON-0001");
		ruleCodeMap.put("002", "RULE-CSD-CON-0002");
		ruleCodeMap.put("003", "RULE-CSD-CON-0003");
		ruleCodeMap.put("004", "RULE-CSD-CON-0004");
		ruleCodeMap.put("005", "RULE-CSD-CON-0005");
		ruleCodeMap.put("006", "RULE-CSD-CON-0006");
		ruleCodeMap.put("007", "RULE-CSD-CON-0007");
		ruleCodeMap.put("008", "RULE-CSD-CON-0008");
		ruleCodeMap.put("009", "RULE-CSD-CON-0009");
		ruleCodeMap.put("010", "RULE-CSD-CON-0010");
	}

	/**
	 * Sets taxation to "hdzs" and returns true only when the org's main tax data has a currently
	 * valid yhsentity row for the item with isverify on; otherwise it leaves taxation as it is and
	 * returns false. Both org and taxitem must be set on the model even when itemId is passed; a
	 * null itemId means the current taxitem's id.
	 */
	private boolean setTaxation(Long itemId) {
		Object org = getModel().getValue("org");
		Object taxitem = getModel().getValue("taxitem");
		if (org != null && taxitem != null) {
			// One instant is used for both date checks, so a row is judged against a single
			// moment.
			Date now = new Date();
			Long id = ((DynamicObject) org).getLong("id");
			if (itemId == null) {
				itemId = ((DynamicObject) taxitem).getLong("id");
			}
			TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper
					.queryTaxcMainYhsByOrgId(Collections.singletonList(id));
			// Only the first record returned for the org is inspected.
			if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
				String finalItemId = itemId.toString();
				// A row matches when its taxrate.id equals the item id, its effectivedate is on or
				// before now, and its expirydate is empty or on or after now; e.g. effective
				// yesterday with no expiry matches, effective tomorrow does not. The first match
				// wins.
				Optional<DynamicObject> present = taxResult.getData().get(0).getDynamicObjectCollection("yhsentity")
						.stream().filter(d -> d.getString("taxrate.id").equals(finalItemId))
						.filter(d -> d.getDate("effectivedate").compareTo(now) <= 0)
						.filter(d -> d.getDate("expirydate") == null
								|| d.getDate("expirydate").compareTo(now) >= 0)
						.findFirst();
				// A matching row with isverify off still yields false.
				if (present.isPresent() && present.get().getBoolean("isverify")) {
					getModel().setValue("taxation", "hdzs");
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void registerListener(EventObject e) {
		// All three lookups go to beforeF7Select, which tells them apart by property name.
		BasedataEdit taxitem = this.getControl("taxitem");
		taxitem.addBeforeF7SelectListener(this);
		BasedataEdit subtaxitem = this.getControl("subtaxitem");
		subtaxitem.addBeforeF7SelectListener(this);
		BasedataEdit table = this.getControl("table");
		table.addBeforeF7SelectListener(this);

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Applies the same required rule as propertyChanged, so a tax item already present on new
		// data gets the right subtaxitem state.
		DynamicObject taxitem = (DynamicObject) getModel().getValue("taxitem");
		if (taxitem != null) {
			BasedataEdit subtaxitem = this.getControl("subtaxitem");
			subtaxitem.setMustInput("02001".equals(taxitem.getString("number")));
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// Changing taxation discards every entryentity row.
		if ("taxation".equals(name)) {
			//适用策略变更
			getModel().deleteEntryData("entryentity");
		}
        if ("taxitem".equals(name)) {
			ChangeData[] changeSet = e.getChangeSet();
			// Only the first change entry is read.
			if (changeSet[0].getNewValue() != null) {
				//选择了税目
				DynamicObject newValue = (DynamicObject) changeSet[0].getNewValue();
				// setTaxation gets the new id directly; when it finds no verified row, taxation
				// falls back to "aqhz".
				if (!setTaxation(newValue.getLong("id"))) {
					getModel().setValue("taxation", "aqhz");
				}
				String number = newValue.getString("number");
				BasedataEdit subtaxitemEdit = this.getControl("subtaxitem");
				subtaxitemEdit.setMustInput("02001".equals(number));
				DynamicObject subtaxitem = (DynamicObject) getModel().getValue("subtaxitem");
				// A sub tax item whose parent number differs from the new tax item is cleared,
				// while a matching one is kept.
				if (subtaxitem != null && !StringUtils.equals(subtaxitem.getString("parent.number"), number)) {
					getModel().setValue("subtaxitem", null);
				}
			} else {
				//未选择税目时清空子税目
				getModel().setValue("subtaxitem", null);
			}
        }
		if ("suitable".equals(name)) {
			ChangeData[] changeSet = e.getChangeSet();
			Boolean suitable = (Boolean) changeSet[0].getNewValue();
			// Turning suitable off clears deductioncode; turning it on leaves the field as it is.
			if(!suitable) {
				getModel().setValue("deductioncode", null);
			}
		}
		// 子分录数据源为对内资源数电中的电费、货运、专票时，取数方式固定为"直接取数"
		if ("table".equals(name)) {
			// Works on the current entryentity row, taken to be the row whose table just changed.
			int index = getModel().getEntryCurrentRowIndex("entryentity");
			DynamicObject table = (DynamicObject) getModel().getValue("table", index);
			List<String> list = Arrays.asList("rim_inv_electric", "rim_inv_motor","rim_inv_special");
			if (null != table && list.contains(table.getString("entityname"))){
				getModel().setValue("datatype", "zjqs", index);
			}
		}
		// Undoes a datatype other than "zjqs" on rows whose table is one of the three fixed
		// entities and shows an error naming the table's bizname. Setting "zjqs" back does not
		// re-enter this branch, because the new value then equals "zjqs".
		if("datatype".equals(name)){
			ChangeData[] changeSets = e.getChangeSet();
			String newValue = (String) changeSets[0].getNewValue();
			if(!"zjqs".equals(newValue)){
				int index = getModel().getEntryCurrentRowIndex("entryentity");
				DynamicObject table = (DynamicObject) getModel().getValue("table", index);
				List<String> list = Arrays.asList("rim_inv_electric", "rim_inv_motor","rim_inv_special");
				if (null != table && list.contains(table.getString("entityname"))){
					getModel().setValue("datatype", "zjqs", index);
					getView().showErrorNotification(String.format(ResManager.loadKDString("%s数据源的取数方式只能选择直接取数", "YshtRulePlugin_2", "taxc-tcsd"),table.get("bizname")));
				}
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String name = evt.getProperty().getName();
		// Properties with no case here open their lookup unchanged.
		switch (name) {
			case "taxitem":
				taxitemBeforeF7(evt);
				break;
			case "table":
				tableBeforeF7(evt);
				break;
			case "subtaxitem":
				subtaxitemBeforeF7(evt);
				break;
		}
	}

	/**
	 * Cancels the lookup with an error until a tax item is chosen, then lists only sub tax items
	 * whose parent.number equals the tax item's number.
	 */
	private void subtaxitemBeforeF7(BeforeF7SelectEvent evt) {
		DynamicObject taxitem = (DynamicObject) getModel().getValue("taxitem");
		if (taxitem == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("请先选择税目", "YshtRulePlugin_1", "taxc-tcsd"));
			evt.setCancel(true);
			return;
		}
		ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
		ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
		listFilterParameter.setFilter(new QFilter("parent.number", "=", taxitem.getString("number")));
	}

	/**
	 * Lists the org's data-source rules whose basedataid.billno is the tax item's mapped code or
	 * the default code.
	 */
	private void tableBeforeF7(BeforeF7SelectEvent evt) {
		ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		if (org != null) {
			formShowParameter.setUseOrgId(org.getLong("id"));
		}
		String number = null;
		DynamicObject taxitem = (DynamicObject) getModel().getValue("taxitem");
		if (taxitem != null) {
			number = taxitem.getString("number");
		}
		// E.g. tax item "003" gives "RULE-CSD-CON-0003", so rules of both 0003 and 0000 are
		// listed; no tax item, or a number outside the map, gives the default alone.
		String ruleCode = ruleCodeMap.getOrDefault(number, DEFAULT_RULE_CODE);
		QFilter filter = new QFilter("basedataid.billno", "in", Arrays.asList(ruleCode, DEFAULT_RULE_CODE));
		DynamicObjectCollection collection = QueryServiceHelper.query("tctb_datasource_pkrules", "id",
				new QFilter[]{filter});
		formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in",
				collection.stream().map(e -> e.getLong("id")).collect(Collectors.toList())));
	}

	/**
	 * Cancels the lookup with a tip when no tax rate record is valid now.
	 */
	private void taxitemBeforeF7(BeforeF7SelectEvent evt) {
		Date now = new Date();
		// 查询当前有效的税目税率
		QFilter startDateFilter = new QFilter("startdate", "<=", now);
		QFilter endDateFilter = new QFilter("enddate", "is null", null)
				.or(new QFilter("enddate", ">=", now));
		DynamicObject taxRate = QueryServiceHelper.queryOne("tpo_tcsd_taxrate", "id",
				new QFilter[]{startDateFilter, endDateFilter});
		if (taxRate == null) {
			getView().showTipNotification(ResManager.loadKDString("无可用的税目信息，请联系管理员！", "YshtRulePlugin_3", "taxc-tcsd"));
			evt.setCancel(true);
			return;
		}
		ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
		ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
		Date cutoff = DateUtils.stringToDate("2022-08-01");
		// Limits the list to long numbers under "1.01." or "2.04."; the tree filter below keeps
		// nodes "1", "2", "01" and "04".
		listFilterParameter.setFilter(
				new QFilter("longnumber", "like", "1.01.%").or(new QFilter("longnumber", "like", "2.04.%")));
		QFilter treeFilter = new QFilter("number", "=", "1").or(new QFilter("number", "=", "2"))
				.or(new QFilter("number", "=", "01")).or(new QFilter("number", "=", "04"));
		// From the cutoff on, the list and the tree are both also limited to the valid tax rate's
		// id in taxrange; before it, no taxrange limit applies.
		if (now.compareTo(cutoff) >= 0) {
			listFilterParameter.getQFilters().add(new QFilter("taxrange", "=", taxRate.getLong("id")));
			treeFilter = treeFilter.and(new QFilter("taxrange", "=", taxRate.getLong("id")));
		}
		List<QFilter> treeFilters = Collections.singletonList(treeFilter);
		TreeFilterParameter treeFilterParameter = listShowParameter.getTreeFilterParameter();
		treeFilterParameter.setQFilters(treeFilters);
	}
}
