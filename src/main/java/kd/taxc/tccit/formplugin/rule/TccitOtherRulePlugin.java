/*
 * Controls the "item" picker and the "datatype" choices on an income-tax rule form. The item
 * picker needs an org and opens with type "nstz" and template "qysdsyj". The datatype combo offers
 * three data types when the chosen item's number is "30101" and only ZJQS otherwise. The combo is
 * rebuilt when the form binds and whenever the item changes.
 */
package kd.taxc.tccit.formplugin.rule;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.enums.DataType;

public class TccitOtherRulePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	private static final String ITEM_NAME = "item";

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(new String[] { ITEM_NAME });
		BasedataEdit item = this.getControl(ITEM_NAME);
		item.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		if (ITEM_NAME.equals(evt.getProperty().getName())) {
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			if (org == null) {
				this.getView().showErrorNotification(ResManager.loadKDString("请先选择“创建组织”。",
						"TccitOtherRulePlugin_1", "taxc-tccit", new Object[0]));
				// Cancelling the event stops the picker from opening until the form's "org" is
				// filled.
				evt.setCancel(true);
				return;
			}
			long orgid = org.getLong("id");
			FormShowParameter formShowParameter = evt.getFormShowParameter();
			Map<String, Object> customParams = formShowParameter.getCustomParams();
			customParams.put("type", "nstz");
			customParams.put("caption", ResManager.loadKDString("项目选择", "TccitOtherRulePlugin_0", "taxc-tccit", new Object[0]));
			formShowParameter.setCustomParam("orgid", orgid);
			formShowParameter.setCustomParam("template", "qysdsyj");
		}
	}

	/**
	 * The combo is rebuilt before rows are touched, so the list of choices matches the new item.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		if (ITEM_NAME.equals(e.getProperty().getName())) {
			buildComboItems();
			ChangeData changeData = e.getChangeSet()[0];
			DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
			// Only a change away from item 30101 resets rows. Rows may hold the two data types
			// that only 30101 allows, so every row of "entryentity" is set back to ZJQS. The check
			// is on the old value, so leaving the item empty is covered too.
			if (oldValue != null && oldValue.getString("number").equals("30101")) {
				int rowCount = this.getModel().getEntryRowCount("entryentity");
				for (int i = 0; i < rowCount; i++) {
					this.getModel().setValue("datatype", DataType.ZJQS.getCode(), i);
				}
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		buildComboItems();
	}

	private void buildComboItems() {
		DynamicObject item = (DynamicObject) this.getModel().getValue("item");
		ComboEdit datatype = (ComboEdit)this.getControl("datatype");
		// An empty item falls into the else branch and offers only ZJQS.
		if (item != null && "30101".equals(item.getString("number"))) {
			datatype.setComboItems(
					DataType.buildDataType(Arrays.asList(DataType.ZJQS, DataType.JSFLQS, DataType.CYSLDSQS)));
		} else {
			datatype.setComboItems(DataType.buildDataType(Collections.singletonList(DataType.ZJQS)));
		}
	}
}
