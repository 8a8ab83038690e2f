/*
 * Upgrade step that runs after its SQL and appends permission-item authorizations for three print
 * forms: the print designer, the print font and the printing scheme. Each form has its own mapping
 * list, which is handed to PermissionServiceHelper.appendPermItemAuthUpgrade, and the three
 * outcomes combine into one UpgradeResult.
 */
package kd.bos.print.business.upgrade;

import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.permission.model.PermResult;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ManageTplPermissionUpgradeService implements IUpgradeService {
    private static Log logger = LogFactory.getLog(ManageTplPermissionUpgradeService.class);

    // 打印设计:bos_manageprinttpl
    private static List<Object[]> oldEntPerItem2NewMapList1 = Arrays.asList(
            new Object[][]{
                    {"bos_manageprinttpl", "1ZY4IEXNSZB/", "bos_manageprinttpl", "40YI21Q8DCMN", new Long[] {PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID}},
                    {}
    });

    //打印字体：bos_prt_font
    private static List<Object[]> oldEntPerItem2NewMapList2 = Arrays.asList(
            new Object[][]{
                    {"bos_prt_font", "47156aff000000ac", "bos_prt_font", "0=KX5+QVF5+R", new Long[] {PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID}},
                    {}
            });
    //打印方案:bos_printingscheme
    private static List<Object[]> oldEntPerItem2NewMapList3 = Arrays.asList(
            new Object[][]{
                    {"bos_printingscheme", "47156aff000000ac", "bos_printingscheme","0=KX5+QVF5+R", new Long[] {PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID}},
                    {}
            });

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The result level is set to warning before any work, so it holds on success, on failure
        // and on exception alike.
        result.setEl("warning");
        try {
            result.setLog("ManageTplPermissionUpgradeService start");
            StringBuilder pProcessInfo = new StringBuilder();
            // Each mapping list holds one row (form number, a permission item id, the same form
            // number, a second item id, entry ids from PermApiConst) and one empty row, all passed
            // unchanged. The calls run in sequence and share pProcessInfo, so its text gathers
            // output from all three; an exception in one skips the later ones.
            PermResult upgradeResult1 = PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList1,pProcessInfo);
            PermResult upgradeResult2 = PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList2,pProcessInfo);
            PermResult upgradeResult3 = PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList3,pProcessInfo);
            // Success needs all three calls to report ok; if any fails, the text gathered from all
            // three becomes the error info.
            if (upgradeResult1.isOk() && upgradeResult2.isOk() && upgradeResult3.isOk()) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog("ManageTplPermissionUpgradeService end");

        } catch (Exception e) {
            // On an exception, only its message is kept as error info; the full trace goes to the
            // log, and the result is still returned, not thrown.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("ManageTplPermissionUpgradeService error ", e);
        }

        return result;
    }

}
