package com.calvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

public class TransferTest extends AppTest {

    UserWalletTransferActivity openTransfer(String amount) {
        HomeActivity home = loginWithPin();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        type(home, R.id.et_amount, amount);
        click(home, R.id.btn_transfer_now);
        return top(UserWalletTransferActivity.class);
    }

    Map<String, String> wallet() {
        return server.wallet(server.tokenOf(MOBILE));
    }

    @Test
    public void transferWithThePinMovesCreditAndLeadsBackHome() {
        UserWalletTransferActivity transfer = openTransfer("100");
        type(transfer, R.id.et_passcode, PIN);
        click(transfer, R.id.btn_confirm);

        PaymentCompleteActivity done = top(PaymentCompleteActivity.class);
        assertEquals(done.getString(R.string.text_transfer_successful), text(done, R.id.tv_payment_complete));
        assertEquals("150.00", wallet().get("normal_wallet"));
        assertEquals("450.00", wallet().get("luxury_wallet"));

        HomeActivity home = home();
        click(done, R.id.btn_done);
        assertSame(home, top(HomeActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("150.00", text(home, R.id.tv_point_normal));
        assertEquals("450.00", text(home, R.id.tv_point_luxury));
    }

    @Test
    public void shortOrWrongPinAndMissingCreditMoveNothing() {
        UserWalletTransferActivity transfer = openTransfer("100");
        int dialogs = ShadowDialog.getShownDialogs().size();
        type(transfer, R.id.et_passcode, "1234567");
        click(transfer, R.id.btn_confirm);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        type(transfer, R.id.et_passcode, "87654321");
        click(transfer, R.id.btn_confirm);
        assertEquals(transfer.getString(R.string.text_passcode_error), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(transfer, R.id.et_passcode));

        server.setBalances(MOBILE, "100", "10");
        type(transfer, R.id.et_passcode, PIN);
        click(transfer, R.id.btn_confirm);
        assertEquals(transfer.getString(R.string.text_payment_no_money),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertSame(transfer, top(UserWalletTransferActivity.class));
        assertEquals("100.00", wallet().get("normal_wallet"));
        assertEquals("10.00", wallet().get("luxury_wallet"));
    }
}
