/*
 * Checks batch generation of drafts and declarations and the one-key quarterly draft, in two
 * styles. Some tests call ParamsCheckService and BatchServiceFactory handlers directly against
 * rows put in place by seed(). Others run scenarios through Host and search the output for
 * fragments. The direct tests depend on data written by one Host run staying readable to services
 * called afterwards. b2 also reads MemoryStore directly after its run.
 */
package kd.taxc.tccit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import host.Host;
import kd.bos.exception.KDBizException;
import kd.bos.orm.MemoryStore;
import kd.taxc.bdtaxr.common.taxdeclare.dto.TaxableListDto;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.batch.BatchServiceFactory;
import kd.taxc.tccit.business.batch.IBatchHandler;
import kd.taxc.tccit.business.batch.ParamsCheckService;
import kd.taxc.tccit.business.pojo.DataResultVo;

/** Jobs B1-B5 (batch generation) and S15 (one-key quarterly draft) on examples/b*.json, s15-*.json. */
class BatchJobsTest {
    /**
     * These are the refusal texts expected when an org lacks the draft licence group and when no
     * tax main record exists. They are reused both in direct checks and in scenario fragments.
     */
    private static final String LICENCE_DRAFT = "未获得功能组“tcdrs”的许可";
    private static final String NO_MAIN = "纳税主体信息不存在";

    /**
     * This is the same runner as in the other job tests: scenario keys are kept in file order and
     * output lines are joined by newlines.
     */
    private static String run(String scenario) throws Exception {
        return String.join("\n", new Host().run(JSON.parseObject(Files.readString(Paths.get("examples", scenario)), Feature.OrderedField)).output());
    }

    private static void has(String out, String... parts) {
        for (String p : parts) {
            assertTrue(out.contains(p), () -> "missing: " + p + "\n" + out);
        }
    }

    /** Seeds a store: org 1 with a qysds card (deadline as given), org 2 with none, org 3 zero-declaring. */
    private static void seed(String deadline) {
        // This is a Host run with data only. Org 2 is left out, so it has no tax main record. Org
        // 3 has no residenttype, and its zerodeclare parameter is the string "true". Calling seed
        // again with another deadline is how periodRules gives org 1 a different deadline.
        new Host().run(JSON.parseObject("{\"data\":{\"tctb_tax_main\":["
                + "{\"orgid\":1,\"status\":\"C\",\"enable\":true,\"categoryentryentity\":[{\"taxtype\":\"qysds\",\"levytype\":\"czzs\",\"residenttype\":\"jmqy\",\"deadline\":\"" + deadline + "\"}]},"
                + "{\"orgid\":3,\"status\":\"C\",\"enable\":true,\"categoryentryentity\":[{\"taxtype\":\"qysds\",\"levytype\":\"czzs\",\"deadline\":\"ajsb\"}]}],"
                + "\"sys_app_param\":[{\"app\":\"tccit\",\"paramkey\":\"zerodeclare\",\"org\":3,\"value\":\"true\"}]}}"));
    }

    @Test
    void checkChainOrder() {
        seed("ajsb");
        ParamsCheckService chain = new ParamsCheckService();
        // the tax card comes first, the licence second
        assertTrue(chain.check("2", "qysdsjb", "draft").getMessage().contains(NO_MAIN));
        // Org 1 has a card, so the check gets past the tax card to the licence step. Drafts report
        // the licence group, while the annual declaration reports the app licence.
        assertTrue(chain.check("1", "qysdsjb", "draft").getMessage().contains(LICENCE_DRAFT));
        assertTrue(chain.check("1", "qysdsnb", "declare").getMessage().contains("未获得应用“tccit”的许可"));
        // the code itself skips the licence: accruals, and quarterly zero declarations
        assertTrue(chain.check("1", "qysdsjb", "sjjt").getSuccess());
        // Org 3 is zero-declaring, so its quarterly declaration passes without a licence, while
        // its annual declaration below still needs one.
        assertTrue(chain.check("3", "qysdsjb", "declare").getSuccess());
        assertTrue(chain.check("3", "qysdsnb", "declare").getMessage().contains("未获得应用“tccit”的许可"));
        // A zero-declaring org's quarterly draft gets this exact refusal instead of a licence
        // message.
        assertEquals("零申报无需生成底稿。", chain.check("3", "qysdsjb", "draft").getMessage());
    }

    @Test
    void periodRules() {
        seed("ajsb");
        // Handlers are picked by declaration type (qysdsjb, qysdsnb) and purpose (draft, declare,
        // sjjt). All of them read org 1's seeded card.
        IBatchHandler yjDraft = BatchServiceFactory.createHandler("qysdsjb", "draft");
        IBatchHandler yjDeclare = BatchServiceFactory.createHandler("qysdsjb", "declare");
        IBatchHandler hjDraft = BatchServiceFactory.createHandler("qysdsnb", "draft");
        IBatchHandler hjDeclare = BatchServiceFactory.createHandler("qysdsnb", "declare");
        // With no period given and a run date of 2025-07-15, the ajsb card yields the quarter
        // before it, 2025-04-01..2025-06-30.
        assertPeriod("2025-04-01", "2025-06-30", yjDraft.initDateAndType("1", null, null, DateUtils.stringToDate("2025-07-15")));
        assertPeriod("2025-04-01", "2025-06-30", yjDeclare.initDateAndType("1", null, null, DateUtils.stringToDate("2025-07-15")));
        // An explicit period is kept even though it is not the quarter before the run date.
        assertPeriod("2025-01-01", "2025-03-31", yjDeclare.initDateAndType("1", DateUtils.stringToDate("2025-01-01"), DateUtils.stringToDate("2025-03-31"), DateUtils.stringToDate("2025-07-15")));
        // On 2025-03-10 the annual handlers take the previous year, 2024-01-01..2024-12-31.
        assertPeriod("2024-01-01", "2024-12-31", hjDraft.initDateAndType("1", null, null, DateUtils.stringToDate("2025-03-10")));
        assertPeriod("2024-01-01", "2024-12-31", hjDeclare.initDateAndType("1", null, null, DateUtils.stringToDate("2025-03-10")));
        seed("aysb");
        // After reseeding with aysb, the same run date gives the month before it,
        // 2025-06-01..2025-06-30.
        assertPeriod("2025-06-01", "2025-06-30", yjDraft.initDateAndType("1", null, null, DateUtils.stringToDate("2025-07-15")));
        assertPeriod("2025-06-01", "2025-06-30", yjDeclare.initDateAndType("1", null, null, DateUtils.stringToDate("2025-07-15")));
        // an accrual needs its provision plan (none here)
        IBatchHandler accrual = BatchServiceFactory.createHandler("qysdsjb", "sjjt");
        // With no provision plan, the accrual handler throws KDBizException instead of returning a
        // failed result.
        assertThrows(KDBizException.class, () -> accrual.initDateAndType("1", DateUtils.stringToDate("2025-04-01"), DateUtils.stringToDate("2025-06-30"), DateUtils.stringToDate("2025-07-15")));
    }

    private static void assertPeriod(String start, String end, DataResultVo r) {
        // Success is asserted first, so a failure shows the handler's message instead of an error
        // from reading the data below.
        assertTrue(r.getSuccess(), r::getMessage);
        TaxableListDto dto = (TaxableListDto) r.getData();
        // Start and end are joined into one string so that a mismatch shows both dates.
        assertEquals(start + ".." + end, DateUtils.format(dto.getSkssqq()) + ".." + DateUtils.format(dto.getSkssqz()));
    }

    @Test
    void b1QuarterlyDraft() throws Exception {
        // Refusals are expected at checkBeforeRun and at initData. Periods follow each card:
        // 2025-04-01 for org 1001 and 2025-06-01 for org 1002. Results are saved for org 1001 with
        // status "3".
        has(run("b1-yj-draft.json"), "checkBeforeRun org=1001 -> success=false message=" + LICENCE_DRAFT,
                "checkBeforeRun org=1003 -> success=false message=" + NO_MAIN, "checkBeforeRun org=1004 -> success=false message=零申报无需生成底稿。",
                "initData org=1001 -> success=true", "\"skssqq\":\"2025-04-01\"", "runTask org=1001 -> done",
                "initData org=1002 -> success=true", "\"skssqq\":\"2025-06-01\"", "runTask org=1002 -> done",
                "initData org=1005 -> success=false message=" + LICENCE_DRAFT, "initData org=1006 -> success=false message=该组织为三级分支机构",
                "\"org\":1001,\"startdate\":\"2025-04-01\",\"enddate\":\"2025-06-30\",\"status\":\"3\"",
                "\"itemno\":\"9\",\"itemtype\":\"9\",\"name\":\"实际利润额（3+4-5-6-7-8）\",\"sumamount\":127000", "\"sospersonnum\":120,\"eospersonnum\":125");
    }

    @Test
    void b2AccrualDraft() throws Exception {
        // Orgs 1002 and 1005 fail with KDBizException inside initDateAndType, and the run prints
        // these as output lines. Q3 2025 expects row 25 with a zero sum because no row names are
        // seeded for it.
        has(run("b2-accrual.json"), "checkBeforeRun org=1001 -> success=true", "runTask org=1001 -> done",
                "initDateAndType org=1002 -> exception: kd.bos.exception.KDBizException: 请前往“基础设置>税金计提设置”维护“计提方案”",
                "checkBeforeRun org=1003 -> success=false message=" + NO_MAIN, "initDateAndType org=1004 -> success=false message=当前组织为分支机构",
                "initDateAndType org=1005 -> exception: kd.bos.exception.KDBizException: 计提方案对应的计提周期与计提属期不符",
                "\"draftpurpose\":\"sjjt\",\"drafttype\":\"qysdsjb\"", "EITACCURE-WP11-202506-", "saved tccit_calc_det_sjjt", "\"status\":\"3\"",
                // Q3 2025 uses the 2025 layout: its row names ship with the module, none are seeded
                "\"skssqz\":\"2025-09-30\",\"itemno\":\"25\",\"itemtype\":\"25\",\"name\":\"实际利润额（18+19-20-21-22-23-24）\",\"sumamount\":0",
                "EITACCURE-WP11-202509-", "\"profitamount\":420000");
        // The stored accrual details are read from MemoryStore after the run. Exactly 69 rows must
        // have a skssqz starting with 2025-09-30; the prefix match lets any text after the date
        // still count.
        assertEquals(69, MemoryStore.copyOfRows("tccit_calc_det_sjjt").stream().filter(r -> r.getString("skssqz").startsWith("2025-09-30")).count());
    }

    @Test
    void b3QuarterlyDeclaration() throws Exception {
        // Licence refusals name the org id inside the message. A second initData for org 1002 is
        // refused because a declaration for that period already exists.
        has(run("b3-yj-declare.json"), "checkBeforeRun org=1001 -> success=true", "checkBeforeRun org=1002 -> success=false message=组织（1002）未获得应用“tccit”的许可",
                "initData org=1010 -> success=false message=组织：宁波分公司，组织（1005）未获得应用“tccit”的许可", "本月新注册登记企业",
                "initData org=1002 -> success=false message=该组织已存在对应属期的企业所得税预缴申报数据。",
                "\"org\":1002,\"type\":\"qysdsjb\"", "\"ybtsdse\":87500", "\"businesstype\":\"2\",\"isxxwlqy\":\"2\"");
    }

    @Test
    void b4AnnualDraft() throws Exception {
        // initData for org 1001 succeeds once and is refused the second time. Branch 1005's
        // sumamount of 36000 reappears as bnybtsdse 36000.
        has(run("b4-hj-draft.json"), "checkBeforeRun org=1001 -> success=false message=" + LICENCE_DRAFT, "checkBeforeRun org=1004 -> success=false message=零申报无需生成底稿。",
                "initData org=1001 -> success=true message=企业所得税年度申报底稿政策运维数据创建成功。", "initData org=1005 -> success=false message=该组织为分支机构",
                "initData org=1001 -> success=false message=该组织已存在对应属期的企业所得税年度申报底稿数据。", "\"templatetype\":\"draft_qysdsnb\",\"org\":1001",
                "\"fetchstatus\":\"2\"", "\"itemtype\":\"1010101\",\"amount\":6200000,\"orgid\":1001", "runTask org=1005 -> done", "\"sumamount\":36000,\"type\":\"2\",\"org\":1005", "\"bnybtsdse\":36000");
    }

    @Test
    void b5AnnualDeclaration() throws Exception {
        // Each org is saved under its own declaration type: qysdsnb for 1001, qysdsnb_fzjg for
        // 1005 and qysds_hdzs_nb for 1007.
        has(run("b5-hj-declare.json"), "checkBeforeRun org=1004 -> success=false message=组织（1004）未获得应用“tccit”的许可",
                "\"org\":1001,\"type\":\"qysdsnb\"", "\"isxxwlqy\":\"2\",\"ybtsdse\":160000,\"bqybtse\":40000",
                "\"org\":1005,\"type\":\"qysdsnb_fzjg\"", "\"ybtsdse\":36000,\"bqybtse\":6000", "\"org\":1007,\"type\":\"qysds_hdzs_nb\"",
                "initData org=1001 -> success=false message=该组织已存在对应属期的企业所得税年度申报数据。");
    }

    @Test
    void s15OneKeyQuarterlyDraft() throws Exception {
        // Two refusals are expected. The draft main 6102 must be written as changed, with
        // ismodified 0 and a bill number starting CIT-WP11-202506-.
        has(run("s15-onekey-jb.json"), "refused: 当前组织为分支机构，无需编制底稿。", "refused: 请前往底稿编制界面录入“从业人数”。",
                "saved tctb_draft_main id=6102 (changed)", "\"ismodified\":0,\"entryentity\":[{\"bqybtse\":0,\"profitamount\":50000",
                "\"billno\":\"CIT-WP11-202506-", "(changed) {\"templatetype\":\"draft_qysdsjb\",\"org\":1001,");
    }
}
