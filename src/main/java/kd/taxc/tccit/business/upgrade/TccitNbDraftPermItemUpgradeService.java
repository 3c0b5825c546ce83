/*
 * Builds permission-item mapping rows from entity tccit_mainpage to entity tccit_mainpage_dg and
 * passes them to PermissionServiceHelper.appendPermItemAuthUpgrade after the upgrade SQL has run.
 * A static block builds the rows once at class load. Every item in PERMITEMS maps to the same item
 * on the target entity, and three extra rows map a source item to a different target item.
 * afterExecuteSqlWithResult turns the helper's PermResult into the upgrade result, or throws if
 * anything fails along the way.
 */
package kd.taxc.tccit.business.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 *  升级程序
 */
public class TccitNbDraftPermItemUpgradeService extends PermUpgradeService implements IUpgradeService {

    private static Log logger = LogFactory.getLog(TccitNbDraftPermItemUpgradeService.class);
    private static String BOTAS = "tccit_mainpage";
    private static String ENTITY_NUM = "tccit_mainpage_dg";
    private static String PERMITEM_RECALC = "2+/GRX+Q1+5U";
    private static String PERMITEM_TBJRMJ = "4BBD97MVOVO1";
    private static String PERMITEM_WORK_FLOW = "0K6+MBJ9Z+KL";
    private static String PERMITEM_UPLOAD = "2NJ5SR4NUEJ=";
    private static String PERMITEM_PREVIEW = "2NJ5VA7D2ONF";
    private static String PERMITEM_RENAME = "2NJ5W8AA040D";
    private static String PERMITEM_DOWNLOAD = "2NJ5XVVCMBCL";
    private static String PERMITEM_DELETE_FILE = "2NJ5YJOIS+MJ";
    private static String QXXATTACH008 = "2NJ6+I0X0CJ8";
    private static String PERMITEM_MODIFY_FILE = "2NJ5ZK67OB2T";
    private static String RESET_DRAFT = "42WXUJ9QSSY5";
    private static String QXX0009 = "804f6478000000ac";
    private static String QXX0010 = "80513207000000ac";
    private static String GENAPPLY = "1ZY5T72P3RMN";
    private static String QXX0001 = "47150e89000000ac";
    private static String QXX0006 = "47162f66000000ac";
    private static String QXX0007 = "47165e8e000000ac";
    private static String REGETDATA = "3QS+GF+LV5+1";
    private static String QXX0196 = "0=KX5+QVF5+R";
    private static String PERMITEM_TCTB_SPECIFIEDSHARING = "3BQD6N6C8P=I";
    /**
     * Item ids on the source entity that are reproduced unchanged on the target entity, given as a
     * mix of named constants and literal ids.
     */
    private static final List<String> PERMITEMS = Arrays.asList(PERMITEM_TBJRMJ,
            PERMITEM_WORK_FLOW,
            PERMITEM_UPLOAD,
            PERMITEM_PREVIEW,
            PERMITEM_RENAME,
            PERMITEM_DOWNLOAD,
            PERMITEM_DELETE_FILE,
            PERMITEM_MODIFY_FILE,
            PERMITEM_TCTB_SPECIFIEDSHARING,
            "47150e89000000ac",
            "47160c2b000000ac",
            "4730fc5d000000ac",
            "4715a0df000000ac",
            "47156aff000000ac",
            QXXATTACH008,
            QXX0009,
            QXX0010,
            GENAPPLY,
            QXX0001,
            QXX0006,
            QXX0007,
            REGETDATA,
            QXX0196);
    /**
     * 每项依次为：
     * 源实体，源权限项，
     * 目标实体，目标权限项，
     * 末项为空
     */
    private static List<Object[]> ENTPERITEM2NEWMAPLIST = new ArrayList<>(16);

    static {
        // Each row holds the source entity, source item, target entity, target item and a trailing
        // null, matching the layout documented on the list; the list grows past its initial
        // capacity of 16 as rows are added.
        for (String permitem : PERMITEMS) {
            Object[] obj = new Object[]{BOTAS, permitem, ENTITY_NUM, permitem, null};
            ENTPERITEM2NEWMAPLIST.add(obj);
        }
        // Cross mappings: source item 47150e89000000ac maps to target items 47156aff000000ac and
        // 4715a0df000000ac, and PERMITEM_RECALC on the source maps to RESET_DRAFT on the target.
        Object[] newObj = new Object[]{BOTAS, "47150e89000000ac", ENTITY_NUM, "47156aff000000ac", null};
        ENTPERITEM2NEWMAPLIST.add(newObj);
        Object[] modifyObj = new Object[]{BOTAS, "47150e89000000ac", ENTITY_NUM, "4715a0df000000ac", null};
        ENTPERITEM2NEWMAPLIST.add(modifyObj);
        Object[] resetObj = new Object[]{BOTAS, PERMITEM_RECALC, ENTITY_NUM, RESET_DRAFT, null};
        ENTPERITEM2NEWMAPLIST.add(resetObj);
    }

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try {
            result.setLog(ResManager.loadKDString("“年报底稿”权限项-升级程序升级开始。", "TccitNbDraftPermItemUpgradeService_0", "taxc-tccit"));
            logger.info("“年报底稿”权限项升级");
            StringBuilder pProcessInfo = new StringBuilder();
            // pProcessInfo collects the helper's process messages; it becomes the error info only
            // when the returned PermResult is not ok.
            PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(ENTPERITEM2NEWMAPLIST
                    , pProcessInfo);
            if(upgradeResult.isOk()){
                result.setSuccess(true);
            }else{
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog(ResManager.loadKDString("“年报底稿”权限项-升级程序升级执行完毕。", "TccitNbDraftPermItemUpgradeService_1",
                    "taxc-tccit"));
            return result;
		} catch (Exception e) {
			result.setErrorInfo(e.getMessage());
			result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("“年报底稿”权限项-升级程序升级执行异常。", "TccitNbDraftPermItemUpgradeService_2",
                    "taxc-tccit");
			logger.error(errorInfo, e);
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
		}
    }
}
