package com.velrino.VPN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** J17 to J20: the certificate list, enroll and renew. */
@RunWith(RobolectricTestRunner.class)
public class CertificateJobsTest {
    @After
    public void closeScreens() {
        AppHost.closeScreens();
    }

    @Before
    public void start() {
        AppHost.startService();
    }

    static CertificateListActivity openList() {
        Intent list = new Intent(AppHost.app(), CertificateListActivity.class).putExtra("with_enroll", true);
        return AppHost.screen(Robolectric.buildActivity(CertificateListActivity.class, list).setup()).get();
    }

    @Test
    public void enrolledCertificateIsListedChosenRenewedAndKeptWhileUsed() {
        Map<String, String> site = ConnectJobsTest.officeSite();
        CertificateListActivity list = openList();
        AppHost.await(() -> list.findViewById(R.id.cert_list_enroll) != null);
        list.findViewById(R.id.cert_list_enroll).performClick();
        SiteJobsTest.answer(list, SiteJobsTest.started(list, EnrollActivity.class), EnrollActivity.class, enroll -> {
            ((EditText) enroll.findViewById(R.id.enroll_screen_regkey_input_edit)).setText("0123456789abcdef0123456789abcdef");
            enroll.findViewById(R.id.enroll_screen_enroll).performClick();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        int position = shadowOf(list).getResultIntent().getIntExtra("certPos", -1);
        Map<String, String> certificate = AppHost.app().getCertificate(position);
        assertEquals("carol", certificate.get("certuser"));
        site.put("auth", "c");
        site.put("p12file", certificate.get("p12file"));

        CertificateListActivity again = openList();
        again.onItemClick2(null, position);
        ShadowDialog.getLatestDialog().findViewById(R.id.cert_info_choose).performClick();
        assertEquals(position, shadowOf(again).getResultIntent().getIntExtra("certPos", -1));

        String serial = certificate.get("serial");
        CertificateListActivity renew = openList();
        renew.onItemLongPress(null, position);
        renew.onClick((DialogInterface) ShadowDialog.getLatestDialog(), 0);
        AppHost.await(() -> !serial.equals(AppHost.app().getCertificate(position).get("serial")));

        renew.onItemLongPress(null, position);
        renew.onClick((DialogInterface) ShadowDialog.getLatestDialog(), 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.await(() -> renew.getString(R.string.failed_to_delete_certificate).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, AppHost.app().certificates.size());
    }
}
