/*
 * Sets up the "item" picker on an income-tax rule form. Choosing an item requires an org first.
 * The picker then opens with type "fbsx" and template "qysdsyj", and the tree and list are
 * filtered to that template and to leaf items. Fuzzy search results for the field are cleared, so
 * an item can only be chosen through the picker.
 */
package kd.taxc.tccit.formplugin.rule;

import java.util.Collections;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class TccitFbsxItemPlugin extends AbstractFormPlugin implements BeforeF7SelectListener,BasedataFuzzySearchListener {

	private static final String ITEM_NAME = "item";

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(new String[] { ITEM_NAME });
		BasedataEdit item = this.getControl(ITEM_NAME);
		item.addBeforeF7SelectListener(this);
		BasedataEdit edit = (BasedataEdit) this.getView().getControl(ITEM_NAME);
		edit.addBasedataFuzzySearchListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		// The orgid passed in by the opener is read here but not used by this method.
		String orgid = (String) customParams.get("orgid");
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		if (ITEM_NAME.equals(evt.getProperty().getName())) {
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			if (org == null) {
				this.getView().showErrorNotification(ResManager.loadKDString("请先选择“创建组织”。",
						"TccitProfitsItemPlugin_1", "taxc-tccit", new Object[0]));
				// The picker is cancelled, so no list opens until an org has been chosen on the
				// form.
				evt.setCancel(true);
				return;
			}
			long orgid = org.getLong("id");
			ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
			Map<String, Object> customParams = formShowParameter.getCustomParams();
			customParams.put("type", "fbsx");
			customParams.put("caption", ResManager.loadKDString("项目选择", "TccitProfitsItemPlugin_0", "taxc-tccit", new Object[0]));
			formShowParameter.setCustomParam("orgid", orgid);
			formShowParameter.setCustomParam("template", "qysdsyj");
			// The same template filter limits the tree. The list filter is then set to leaf items
			// only.
			QFilter qFilter = new QFilter("template" ,"=","qysdsyj");
			formShowParameter.getTreeFilterParameter().setQFilters(Collections.singletonList(qFilter));
			formShowParameter.getListFilterParameter().setFilter(qFilter);
			formShowParameter.getListFilterParameter().setFilter(new QFilter("isleaf", "=", "1"));
		}
	}

	@Override
	public void handleData(BasedataFuzzySearchEvent basedataFuzzySearchEvent) {
		// Empties the matches found for text typed into the item field, so typing alone returns
		// nothing to pick from.
		basedataFuzzySearchEvent.getQueryData().clear();
	}
}
