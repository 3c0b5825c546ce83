// Stand-in for the tax base's provision service ("taxc/tctb/TaxprovisionService"): creates one
// saved ("A") provision bill (itp_proviston_taxes) per parameter object of the JSON list it gets
// and answers a BaseResult (JSON) whose data lists the new bill numbers.
package kd.taxc.bdtaxr.business.provision;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class TaxprovisionService {
    static final String[] FIELDS = {"entityname", "entitynumber", "org", "accountorg", "taxsystem", "taxcategory", "item", "amount"};

    public String createTaxprovision(String paramsJson) {
        JSONArray params = JSON.parseArray(paramsJson);
        List<DynamicObject> bills = new ArrayList<>();
        List<Map<String, String>> created = new ArrayList<>();
        for (int i = 0; i < params.size(); i++) {
            JSONObject p = params.getJSONObject(i);
            if (p.getLong("org") == null || p.getString("entitynumber") == null) {
                return JSON.toJSONString(BaseResult.fail("计提参数缺少组织或来源单据编号。"));
            }
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("itp_proviston_taxes");
            for (String f : FIELDS) {
                bill.set(f, p.get(f));
            }
            bill.set("skssqq", DateUtils.stringToDate(p.getString("skssqq")));
            bill.set("skssqz", DateUtils.stringToDate(p.getString("skssqz")));
            bill.set("billstatus", "A");
            int seq = QueryServiceHelper.query("itp_proviston_taxes", "id", new QFilter[]{new QFilter("entitynumber", "=", p.getString("entitynumber"))}).size();
            bill.set("billno", "JT-" + p.getString("entitynumber") + "-" + (seq + bills.size() + 1));
            bills.add(bill);
            Map<String, String> r = new HashMap<>();
            r.put("billno", bill.getString("billno"));
            r.put("org", p.getString("org"));
            created.add(r);
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        return JSON.toJSONString(BaseResult.ok(created));
    }
}
