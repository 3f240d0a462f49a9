package com.calvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.calvilio.utils.Obj_Save;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class WalletTest extends AppTest {

    HomeActivity walletShown() {
        HomeActivity home = loginWithPin();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return home;
    }

    @Test
    public void walletShowsBalancesPreviewsATransferAndOpensIt() {
        HomeActivity home = walletShown();
        assertEquals("100.00", text(home, R.id.tv_point_normal));
        assertEquals("500.00", text(home, R.id.tv_point_luxury));
        assertEquals(View.GONE, home.findViewById(R.id.btn_transfer_now).getVisibility());

        type(home, R.id.et_amount, "100");
        assertEquals("150.00", text(home, R.id.tv_point_normal));
        assertEquals("450.00", text(home, R.id.tv_point_luxury));
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_transfer_now).getVisibility());

        click(home, R.id.btn_transfer_now);
        assertEquals("100.00 VC", text(top(UserWalletTransferActivity.class), R.id.tv_total_amount));
    }

    @Test
    public void transferNowRefusesAnEmptyAmountAndMoreThanTheLuxuryBalance() {
        server.setBalances(MOBILE, "5000", "500");
        HomeActivity home = walletShown();
        type(home, R.id.et_amount, "100");
        type(home, R.id.et_amount, "");
        assertEquals("5,000.00", text(home, R.id.tv_point_normal));
        assertEquals(View.GONE, home.findViewById(R.id.btn_transfer_now).getVisibility());
        click(home, R.id.btn_transfer_now);
        assertEquals(home.resources.getString(R.string.text_cannot_be_empty), ShadowToast.getTextOfLatestToast());

        type(home, R.id.et_amount, "0");
        assertEquals(View.GONE, home.findViewById(R.id.btn_transfer_now).getVisibility());
        type(home, R.id.et_amount, "1200");
        click(home, R.id.btn_transfer_now);
        assertEquals(home.resources.getString(R.string.text_payment_no_money), ShadowToast.getTextOfLatestToast());
        top(HomeActivity.class);
    }

    @Test
    public void aTokenTheServerNoLongerKnowsLogsOutOnTheNextRefresh() {
        loginWithPin();
        new Obj_Save(host.app).saveString("user_token", "forgotten");
        host.stack.peek().pause().stop();
        host.stack.peek().restart().resume();
        host.settle();
        UserLoginActivity login = top(UserLoginActivity.class);
        assertEquals(login.resources.getString(R.string.text_logout), ShadowToast.getTextOfLatestToast());
        assertEquals("", saved("user_token"));
        assertTrue(host.stack.stream().noneMatch(c -> c.get() instanceof HomeActivity));
    }
}
