/*
 * Checks the declaration status stored on the tax policy row of an org and period, as read by
 * StatusService and written by UpdateStatusService. The wizard puts the current status in its page
 * cache, showing 0 before its first step and 2 after it. An update for a period that has no policy
 * row changes nothing and creates no row.
 */
package kd.taxc.tcsd.business.service;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Test;

import kd.bos.mvc.form.FormHost;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.QueryServiceHelper;

/** The declaration status kept on the period's tax policy. */
public class StatusServiceTest {

    @Test
    public void theWizardStartsAtStatusZeroAndItsFirstStepSetsTwo() throws Exception {
        DataStore.clear();
        DataStore.loadJson(new String(Files.readAllBytes(Paths.get("example/ledger-data.json")), "UTF-8"));
        // A fresh store has no November policy, so the wizard starts at 0.
        FormHost wizard = FormHost.open("tcsd_declaration", Map.of("orgid", "1", "skssqq", "2026-11-01", "skssqz", "2026-11-30"));
        assertEquals("0", wizard.getPageCache().get("status"));
        wizard.click("btnnext");
        assertEquals("2", wizard.getPageCache().get("status"));
    }

    @Test
    public void aBlankStatusReadsZeroAndAnUpdateTouchesOnlyThePeriodsPolicy() {
        DataStore.clear();
        DataStore.loadJson("""
            {"bos_org": [{"id": 1, "name": "Demo"}],
             "tcsd_tax_policy": [{"orgid": 1, "startdate": "2026-11-01", "enddate": "2026-11-30"},
                                 {"orgid": 1, "startdate": "2026-10-01", "enddate": "2026-10-31", "status": "3"}]}""");
        StatusService service = new StatusService();
        // The November policy has no status field, which reads as 0.
        assertEquals("0", service.getStatus("1", "2026-11-01", "2026-11-30"));
        UpdateStatusService.updateStatus("1", "2026-12-01", "2026-12-31", "2");
        // Still two policies: updating December, which has no row, inserts nothing.
        assertEquals(2, QueryServiceHelper.query("tcsd_tax_policy", "id", null).size());
        UpdateStatusService.updateStatus("1", "2026-11-01", "2026-11-30", "2");
        assertEquals("2", service.getStatus("1", "2026-11-01", "2026-11-30"));
        // Updating November left October at 3.
        assertEquals("3", service.getStatus("1", "2026-10-01", "2026-10-31"));
    }
}
