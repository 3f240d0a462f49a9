/*
 * Drives payments end to end: each test logs in with a PIN and reaches the payment summary, by
 * scanning a QR code or, in one test, through an incoming deep link. It then fills in or checks
 * the bill, confirms, pays with a PIN, and checks both the screens and what the server recorded.
 * The helpers run in that order: scanned opens the summary, bill types the invoice and amount and
 * submits, and confirmAndPay confirms and pays. wallet and server.transactions read the server's
 * state afterwards. The expected balances imply a normal wallet of 100.00 before each payment from
 * it, e.g. 100.00 - 33.60 = 66.40.
 */
package com.calvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PaymentTest extends AppTest {
    /**
     * Merchant name the server returns for the "branch-1" code; ScanTest expects the same text.
     */
    static final String BRANCH = "Golden Wok Kitchen - Central";

    /**
     * Builds the payment link from an app id such as "branch-1" or "payment-5002", shows it to the
     * scanner as a QR code, and returns the summary screen that opens.
     */
    PaymentSummaryActivity scanned(String apps) throws Exception {
        ScanTest.scan(this, "calvilio://payment?apps=" + apps);
        return top(PaymentSummaryActivity.class);
    }

    /**
     * Types both fields before pressing submit, so any validation toast or server refusal comes
     * from the submit step.
     */
    void bill(PaymentSummaryActivity pay, String invoice, String amount) {
        type(pay, R.id.et_invoice_num, invoice);
        type(pay, R.id.et_bill_amount, amount);
        click(pay, R.id.btn_submit);
    }

    /** From the bill summary through the PIN page to checkout. */
    void confirmAndPay(PaymentSummaryActivity pay, String pin) {
        click(pay, R.id.btn_confirm);
        // The PIN layout must be visible before typing, so a confirm that was refused (for example
        // for lack of funds) fails here rather than later.
        assertEquals(View.VISIBLE, pay.findViewById(R.id.ly_pin).getVisibility());
        type(pay, R.id.et_passcode2, pin);
        click(pay, R.id.btn_paynow2);
    }

    /**
     * Returns a View visibility constant, compared against View.VISIBLE or View.GONE.
     */
    int shown(PaymentSummaryActivity pay, int id) {
        return pay.findViewById(id).getVisibility();
    }

    /**
     * Reads the message of the latest AlertDialog, which is where refusals at submit or confirm
     * appear.
     */
    String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Balances are looked up by the token of the logged-in MOBILE user; values are strings with
     * two decimals, e.g. "66.40".
     */
    Map<String, String> wallet() {
        return server.wallet(server.tokenOf(MOBILE));
    }

    @Test
    public void branchBillIsSummedConfirmedAndPaidFromItsWallet() throws Exception {
        loginWithPin();
        PaymentSummaryActivity pay = scanned("branch-1");
        assertEquals(BRANCH, text(pay, R.id.tv_merchant_name));
        // A branch payment shows the normal-wallet label in the wallet field.
        assertEquals(pay.getString(R.string.text_wallet_normal), text(pay, R.id.et_wallet));
        type(pay, R.id.et_invoice_num, "INV-1");
        type(pay, R.id.et_bill_amount, "10");
        // Typing the amount alone updates the breakdown before any submit; the four figures add
        // up: 15.00 + 0.30 + 1.50 = 16.80.
        assertEquals("VC 15.00", text(pay, R.id.et_credit_pay));
        assertEquals("VC 0.30", text(pay, R.id.et_transaction_fee));
        assertEquals("VC 1.50", text(pay, R.id.et_service_charge));
        assertEquals("16.80 VC", text(pay, R.id.tv_total_amount));

        // Submitting locks the form: confirm appears, and the amount field loses its key listener,
        // so it can't be typed into.
        click(pay, R.id.btn_submit);
        assertEquals(View.VISIBLE, shown(pay, R.id.btn_confirm));
        assertNull(((EditText) pay.findViewById(R.id.et_bill_amount)).getKeyListener());
        // Edit reverses the lock: submit returns, confirm is hidden, and the amount is editable
        // again.
        click(pay, R.id.btn_edit_payment);
        assertEquals(View.VISIBLE, shown(pay, R.id.btn_submit));
        assertEquals(View.GONE, shown(pay, R.id.btn_confirm));
        assertNotNull(((EditText) pay.findViewById(R.id.et_bill_amount)).getKeyListener());

        bill(pay, "INV-1", "20");
        // Resubmitting with 20 doubles every part, so the total becomes 2 × 16.80 = 33.60.
        assertEquals("33.60 VC", text(pay, R.id.tv_total_amount));
        confirmAndPay(pay, PIN);

        PaymentCompleteActivity done = top(PaymentCompleteActivity.class);
        assertEquals(done.getString(R.string.text_payment_successful), text(done, R.id.tv_payment_complete));
        // 100.00 - 33.60 = 66.40 leaves the normal wallet; the luxury wallet is untouched.
        assertEquals("66.40", wallet().get("normal_wallet"));
        assertEquals("500.00", wallet().get("luxury_wallet"));
        // The entry at index 0 is expected to be this payment; its total is stored negative, as a
        // debit.
        Map<String, Object> entry = server.transactions(MOBILE).get(0);
        assertEquals(BRANCH, entry.get("title"));
        assertEquals("INV-1", entry.get("invoice_number"));
        assertEquals("-33.60", ((Map<?, ?>) entry.get("detail")).get("total_amount"));
    }

    @Test
    public void aDecimalCommaLocaleStillSumsAndPaysTheBill() throws Exception {
        loginWithPin();
        // The default locale is saved and restored in finally, so Germany's decimal comma can't
        // leak into later tests.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            PaymentSummaryActivity pay = scanned("branch-1");
            type(pay, R.id.et_bill_amount, "10");
            // Amounts still use a decimal point, and the total matches the default-locale test for
            // the same bill of 10.
            assertEquals("VC 0.30", text(pay, R.id.et_transaction_fee));
            assertEquals("16.80 VC", text(pay, R.id.tv_total_amount));
            bill(pay, "INV-4", "10");
            confirmAndPay(pay, PIN);
            top(PaymentCompleteActivity.class);
            // One bill of 10 costs 16.80, and 100.00 - 16.80 = 83.20.
            assertEquals("83.20", wallet().get("normal_wallet"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void emptyBillWrongPinAndMissingCreditAreRefused() throws Exception {
        loginWithPin();
        PaymentSummaryActivity pay = scanned("branch-1");
        // An empty invoice number is refused with a toast.
        bill(pay, "", "10");
        assertEquals(pay.getString(R.string.text_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        // Clearing toasts makes sure the next assertion sees a new toast for the empty amount, not
        // the one just checked.
        ShadowToast.reset();
        bill(pay, "INV-2", "");
        assertEquals(pay.getString(R.string.text_cannot_be_empty), ShadowToast.getTextOfLatestToast());
        // Neither refused submit locked the form.
        assertEquals(View.VISIBLE, shown(pay, R.id.btn_submit));

        bill(pay, "INV-2", "100");
        // Funds are lowered after submit but before confirm, so the check at confirm sees 50
        // against a bill of 100.
        server.setBalances(MOBILE, "50", "500");
        click(pay, R.id.btn_confirm);
        assertEquals(pay.getString(R.string.text_payment_no_money), dialogMessage());
        // With too little credit, the PIN page never opens.
        assertEquals(View.GONE, shown(pay, R.id.ly_pin));

        // Funds are restored, so the only fault left is the PIN, which differs from the user's.
        server.setBalances(MOBILE, "500", "500");
        confirmAndPay(pay, "87654321");
        assertEquals(pay.getString(R.string.text_passcode_error), ShadowToast.getTextOfLatestToast());
        // A wrong PIN keeps the user on the summary and leaves the wallet at 500.00.
        top(PaymentSummaryActivity.class);
        assertEquals("500.00", wallet().get("normal_wallet"));
    }

    @Test
    public void anInvoiceAlreadyPaidAtTheBranchShowsTheServersMessage() throws Exception {
        loginWithPin();
        PaymentSummaryActivity pay = scanned("branch-1");
        bill(pay, "INV-3", "10");
        confirmAndPay(pay, PIN);
        // Done leaves the completed payment, so the second scan opens a fresh summary.
        click(top(PaymentCompleteActivity.class), R.id.btn_done);

        pay = scanned("branch-1");
        bill(pay, "INV-3", "5");
        // The same invoice at the same branch is refused at submit, and the server's own text is
        // shown as is; the form stays on submit.
        assertEquals("invoice number already used", dialogMessage());
        assertEquals(View.VISIBLE, shown(pay, R.id.btn_submit));
    }

    @Test
    public void onlineOrderIsShownReadOnlyAndPaid() throws Exception {
        loginWithPin();
        // An online-order code loads the order from the server: merchant, invoice and amount are
        // filled in, and the invoice can't be edited.
        PaymentSummaryActivity pay = scanned("payment-5002");
        assertEquals("Pixel Gadgets", text(pay, R.id.tv_merchant_name));
        assertEquals("A1002", text(pay, R.id.et_invoice_num));
        assertNull(((EditText) pay.findViewById(R.id.et_invoice_num)).getKeyListener());
        assertEquals("VC 120.00", text(pay, R.id.et_credit_pay));
        // A credit pay of 120.00 gives a total of 127.20 once fee and service charge are added.
        assertEquals("127.20 VC", text(pay, R.id.tv_total_amount));
        assertEquals(View.GONE, shown(pay, R.id.btn_edit_payment));
        confirmAndPay(pay, PIN);

        PaymentCompleteActivity done = top(PaymentCompleteActivity.class);
        assertEquals(done.getString(R.string.text_back_to_home), text(done, R.id.btn_done));
        // This order is paid from the luxury wallet: 500.00 - 127.20 = 372.80.
        assertEquals("372.80", wallet().get("luxury_wallet"));
        assertEquals("A1002", server.transactions(MOBILE).get(0).get("order_id"));
    }

    @Test
    public void paymentHandedOverByAnotherAppLeadsBackToIt() throws Exception {
        loginWithPin();
        // The link is resolved to the activity that the app declares for it, then made explicit,
        // so the host opens it as an intent from another app would.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("calvilio://payment?apps=payment-5001"));
        ResolveInfo launcher = host.app.getPackageManager().resolveActivity(link, 0);
        link.setClassName(host.app, launcher.activityInfo.name);
        host.open(link);

        PaymentSummaryActivity pay = top(PaymentSummaryActivity.class);
        assertEquals("A1001", text(pay, R.id.et_invoice_num));
        // The pending link is cleared once the summary has read it.
        assertEquals("", saved("URI_VTRANS_APPS_PAYMENT"));
        confirmAndPay(pay, PIN);
        PaymentCompleteActivity done = top(PaymentCompleteActivity.class);
        // A payment that came from another app offers to go back to the merchant instead of home.
        assertEquals(done.getString(R.string.text_back_to_merchant), text(done, R.id.btn_done));
        // The order's total is 100.00 - 69.40 = 30.60.
        assertEquals("69.40", wallet().get("normal_wallet"));

        click(done, R.id.btn_done);
        List<Intent> out = host.external;
        // The last external intent is the one fired by done; it opens the merchant's link with the
        // order id, and the stored return scheme is cleared afterwards.
        Intent back = out.get(out.size() - 1);
        assertEquals(Intent.ACTION_VIEW, back.getAction());
        assertEquals("shopapp://paid?order=A1001", back.getDataString());
        assertEquals("", saved("payment_url_scheme"));
    }
}
