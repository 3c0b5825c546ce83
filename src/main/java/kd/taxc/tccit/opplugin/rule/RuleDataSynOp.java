/*
 * Keeps tccit_all_rule_config as a mirror of the rule forms and guards their disable, enable and
 * save operations with permission checks. The validator in onAddValidators runs first and adds
 * fatal errors when the user lacks the group permission for the operation, with noPerm doing the
 * organization test and allNewRules letting a batch of only new rules save without the modify
 * right. After the operation's transaction, endOperationTransaction copies the enable status onto
 * the mirror records for disable and enable, and builds or updates one mirror record per saved
 * rule, looked up by the rule's primary key.
 */
package kd.taxc.tccit.opplugin.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.bean.BeanCopyUtils;
import kd.taxc.tccit.common.enums.RuleTypeNodeEnum;

/**
 * @description: 规则数据同步到tccit_all_rule_config，并校验禁用、启用、修改权限
 */
public class RuleDataSynOp extends AbstractOperationServicePlugIn {

    /**
     * Entity name of the shared rule table; its records are looked up with the same primary keys
     * as the source rules, both when loading by id and in the exists check on save.
     */
    public static final String TCCIT_ALL_RULE_CONFIG = "tccit_all_rule_config";


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        // Disable and enable touch only the status field of the mirror, while save below rebuilds
        // the whole mirror record.
        if ("disable".equals(operationKey) || "enable".equals(operationKey)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            // Mirror records are loaded with the operated rules' own ids.
            List<Long> ruleIds = Stream.of(dataEntities).map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toList());
            DynamicObject[] sbxRuleArray = BusinessDataServiceHelper.load(ruleIds.toArray(),
                    EntityMetadataCache.getDataEntityType(TCCIT_ALL_RULE_CONFIG));
            List<DynamicObject> updateList = new ArrayList<>(10);
            for (DynamicObject rule : sbxRuleArray) {
                // The status value comes from the first operated entity and is written to every
                // loaded mirror record; all of them are then saved in one call.
                rule.set("enable",e.getDataEntities()[0].getString("enable"));
                updateList.add(rule);
            }
            SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
        }

        if ("save".equals(operationKey)) {
            // Every saved entity is mirrored.
            for (DynamicObject dataEntity : e.getDataEntities()) {
            Object pkValue = dataEntity.getPkValue();
            String formId = dataEntity.getDataEntityType().getName();
            // Year rules are sorted into groups by their type field as well as the form id; every
            // other form maps to a group by form id alone.
            Long groupId =("tccit_year_rule".equals(formId))?
                   RuleTypeNodeEnum.getGroupId(formId,dataEntity.getString("type"))
                    :RuleTypeNodeEnum.getGroupId(formId);
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TCCIT_ALL_RULE_CONFIG);
            BeanCopyUtils.copyDynamicObjectWithoutEntity(dataEntity,dynamicObject);
            // itemtype names the tree the item belongs to: the profits, fbsx and yjother forms
            // point at the year-items tree without setting item, while the preferential,
            // depreciation and standing-book forms also take item from their own reference field.
            if(Arrays.asList(RuleTypeNodeEnum.PROFITS.getFormId(),RuleTypeNodeEnum.FBSX.getFormId()).contains(formId)){
                dynamicObject.set("itemtype","tpo_yearitems_tree");
            }
            if(RuleTypeNodeEnum.PREFERENTIAL.getFormId().equals(formId)){
                dynamicObject.set("item",dataEntity.getDynamicObject("itemchoicename").getLong("id"));
                dynamicObject.set("itemtype","tpo_discount_tree");
            }

            if(RuleTypeNodeEnum.DEPRECIATION.getFormId().equals(formId)){
                dynamicObject.set("item",dataEntity.getDynamicObject("depreciatetype").getLong("id"));
                dynamicObject.set("itemtype","tpo_yearitems_tree");

            }
            if(RuleTypeNodeEnum.YJOTHER.getFormId().equals(formId)){
                dynamicObject.set("itemtype","tpo_yearitems_tree");
            }
            if(RuleTypeNodeEnum.STANDINGBOOK.getFormId().equals(formId)){
                dynamicObject.set("item",dataEntity.getDynamicObject("standingbooks").getLong("id"));
                dynamicObject.set("itemtype","tpo_standingbook_tree");
            }
            dynamicObject.set("group",groupId);
            // Set after the copy, so any copied value is overridden and mirrored rules are always
            // marked as not system rules.
            dynamicObject.set("issystem","0");
           // An existing mirror record with the rule's primary key is updated in place; otherwise
           // a new one is saved.
           if(QueryServiceHelper.exists(TCCIT_ALL_RULE_CONFIG,pkValue)){
               SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
           }else{
               SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
           }
            }

        }

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //权限处理
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Error messages are attached to the first entity of the batch only; the
                // permission test itself does not depend on which entity that is.
                String operationKey = getOperateKey();
                ExtendedDataEntity[] dataEntities = getDataEntities();
                ExtendedDataEntity dataEntity = dataEntities[0];
                if ("disable".equals(operationKey)) {
                    // Five rule forms share the tccit_yj_rule_group permission object, the
                    // year-rule and standing-book forms each have their own group object, and any
                    // other entity key passes without a check.
                    if(Arrays.asList("tccit_depreciate_rule",
                            "tccit_other_rule",
                            "tccit_preferential_item",
                            "tccit_profits_rule",
                            "tccit_fbsx_rule").contains(entityKey)){
                        // The same permission item string is used for disable across all three
                        // groups, and a second one is used for enable below.
                        if (noPerm("tccit_yj_rule_group", "47160c2b000000ac")) {
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("无“预缴申报项规则配置”的“禁用”权限，请联系管理员。", "RuleDataSynOp_4", "taxc-tccit", new Object[0]));
                        }
                    }else if("tccit_year_rule".equals(this.entityKey)){
                        if (noPerm("tccit_year_rule_group", "47160c2b000000ac")) {
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("无“年报申报项规则配置”的“禁用”权限，请联系管理员。", "RuleDataSynOp_5", "taxc-tccit", new Object[0]));
                        }
                    }else if("tccit_standbook_rule_item".equals(this.entityKey)){
                        if (noPerm("tccit_book_rule_group", "47160c2b000000ac")) {
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("无“台账项目规则配置”的“禁用”权限，请联系管理员。", "RuleDataSynOp_6", "taxc-tccit", new Object[0]));
                        }
                    }
                }else if ("enable".equals(operationKey)) {
                    if(Arrays.asList("tccit_depreciate_rule",
                            "tccit_other_rule",
                            "tccit_preferential_item",
                            "tccit_profits_rule",
                            "tccit_fbsx_rule").contains(entityKey)){
                        if (noPerm("tccit_yj_rule_group", "4730fc5d000000ac")) {
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("无“预缴申报项规则配置”的“启用”权限，请联系管理员。", "RuleDataSynOp_7", "taxc-tccit", new Object[0]));
                        }
                    }else if("tccit_year_rule".equals(this.entityKey)){
                        if (noPerm("tccit_year_rule_group", "4730fc5d000000ac")) {
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("无“年报申报项规则配置”的“启用”权限，请联系管理员。", "RuleDataSynOp_8", "taxc-tccit", new Object[0]));
                        }
                    }else if("tccit_standbook_rule_item".equals(this.entityKey)){
                        if (noPerm("tccit_book_rule_group", "4730fc5d000000ac")) {
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("无“台账项目规则配置”的“启用”权限，请联系管理员。", "RuleDataSynOp_9", "taxc-tccit", new Object[0]));
                        }
                    }
                }else if ("save".equals(operationKey)) {
                    DynamicObject obj = dataEntity.getDataEntity();
                    String entityKey = getEntityKey();
                    if(Arrays.asList("tccit_depreciate_rule",
                            "tccit_other_rule",
                            "tccit_preferential_item",
                            "tccit_profits_rule",
                            "tccit_fbsx_rule").contains(entityKey)){
                        // A rule whose primary key is not yet stored counts as new; the modify
                        // check is skipped only when every rule in the batch is new.
                        if(allNewRules(entityKey,dataEntities)){
                            return ;
                        }
                        // Reached only when at least one rule in the batch is already stored, e.g.
                        // two new rules plus one stored rule still require the modify permission.
                        if (noPerm("tccit_yj_rule_group", "4715a0df000000ac")) {
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("无“预缴申报项规则配置”的“修改”权限，请联系管理员。", "RuleDataSynOp_1", "taxc-tccit", new Object[0]));
                        }
                    }else if("tccit_year_rule".equals(entityKey)){
                        if(allNewRules(entityKey,dataEntities)){
                            return ;
                        }
                        if (noPerm("tccit_year_rule_group", "4715a0df000000ac")) {
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("无“年报申报项规则配置”的“修改”权限，请联系管理员。", "RuleDataSynOp_2", "taxc-tccit", new Object[0]));
                        }
                    }else if("tccit_standbook_rule_item".equals(entityKey)){
                        if(allNewRules(entityKey,dataEntities)){
                            return ;
                        }
                        if (noPerm("tccit_book_rule_group", "4715a0df000000ac")) {
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("无“台账项目规则配置”的“修改”权限，请联系管理员。", "RuleDataSynOp_3", "taxc-tccit", new Object[0]));
                        }
                    }


                }

            }
        });
    }

    /**
     * Returns true when the user lacks the permission in the current organization: a grant over
     * all organizations passes at once, an empty list of permitted organizations fails, and
     * otherwise the request context's organization id must be in that list.
     */
    private boolean noPerm(String entity, String permItem) {
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs("tccit", entity, permItem);
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            if (CollectionUtils.isEmpty(hasPermOrgResult.getHasPermOrgs())) {
                return true;
            }
            if (!CollectionUtils.isEmpty(hasPermOrgResult.getHasPermOrgs())) {
                return !hasPermOrgResult.getHasPermOrgs().contains(RequestContext.get().getOrgId());
            }
        }
        return false;
    }

    /**
     * Newness is judged by primary key: a stored rule with this primary key makes the save a
     * modification.
     */
    private boolean isNewRule(String entityKey,DynamicObject dataEntity){
        return !QueryServiceHelper.exists(entityKey, dataEntity.getPkValue());
    }

    private boolean allNewRules(String entityKey, ExtendedDataEntity[] dataEntities){
        // One exists query is run per rule, and the check stops at the first rule already stored,
        // because allMatch short-circuits.
        return Stream.of(dataEntities).allMatch(row -> isNewRule(entityKey, row.getDataEntity()));
    }
}
