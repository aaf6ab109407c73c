/*
 * Builds the account panel inside a parent layout and rebuilds it from scratch on every state
 * change. The panel shows either a signed-in summary with change-password and sign-out actions, or
 * a sign-in, register or forgot-password form chosen by mode. Submissions and the password dialog
 * go through AccountClient, whose callbacks arrive on the main thread and check active() before
 * redrawing, so answers that come after the user left this view do not redraw it. The constructor
 * draws from stored state once, then asks the client to refresh and redraws when that answers.
 * message carries a one-line notice across redraws.
 */
package com.obnevex.mobile;

import android.app.AlertDialog;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

final class AccountUi {
    final MainActivity activity;
    final AccountClient client;
    final LinearLayout box;
    /**
     * Holds "login", "register" or "forgot". Any other value renders as the sign-in form, since
     * only the first two are tested.
     */
    String mode = "login";
    /**
     * Empty means no notice. Every mode switch clears it.
     */
    String message = "";

    AccountUi(MainActivity activity, LinearLayout parent) {
        this.activity = activity;
        this.client = activity.account;
        box = activity.column();
        parent.addView(box, activity.lp(-1, -2));
        render();
        // Redraws on success and failure alike, because refresh may clear the session or set the
        // offline flag. If refresh does not start (closed, already refreshing, or no token), this
        // callback never fires.
        client.refresh((ignored, error) -> { if (active()) render(); });
    }

    boolean active() {
        // The accountUi identity check keeps a replaced instance from redrawing into a layout it
        // no longer owns.
        return !activity.isFinishing() && activity.tab == 4 && !activity.showingDetail &&
                !activity.notificationScreen && activity.accountUi == this;
    }

    EditText input(LinearLayout parent, String label, boolean password, boolean email) {
        parent.addView(activity.text(label, 12, 0xFF68768A, true));
        EditText field = new EditText(activity);
        field.setTextSize(15);
        field.setSingleLine(true);
        field.setTextColor(0xFF202D42);
        field.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(8));
        activity.round(field, 0xFFF5F6FA, 11, 0xFFE3E7EF);
        // The password flag takes precedence, so a field with both flags is a password field.
        field.setInputType(password ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD :
                InputType.TYPE_CLASS_TEXT | (email ? InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS : 0));
        field.setContentDescription(label);
        // Turning off view state saving keeps typed values, including passwords, from being
        // restored after recreation.
        field.setSaveEnabled(false);
        field.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(password ? 128 : 254)});
        // setAutofillHints exists only from API 26, so older devices get no hint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            field.setAutofillHints(password ? View.AUTOFILL_HINT_PASSWORD :
                    email ? View.AUTOFILL_HINT_EMAIL_ADDRESS : View.AUTOFILL_HINT_USERNAME);
        }
        parent.addView(field, activity.lp(-1, 52));
        activity.gap(parent, 12);
        return field;
    }

    String error(String code) {
        // Maps codes from AccountClient.error to messages. Unknown codes, including "connection",
        // fall through to the generic connection message.
        switch (code) {
            case "invalid_login": return activity.t("Kullanıcı adı/e-posta veya parola hatalı.", "Incorrect username/email or password.");
            case "email_verification_required": return activity.t("Önce e-postanı doğrula, ardından uygulamadan giriş yap.", "Verify your email, then sign in in the app.");
            case "password_reset_required": return activity.t("Parolanı yenilemen gerekiyor. Şifremi unuttum seçeneğini kullan.", "Reset your password using Forgot password.");
            case "invalid_username":
            case "invalid_email":
            case "invalid_identity": return activity.t("Geçerli bir kullanıcı adı ve e-posta yaz.", "Enter a valid username and email.");
            case "identity_in_use": return activity.t("Bu kullanıcı adı veya e-posta zaten kullanılıyor.", "This username or email is already in use.");
            case "password_policy": return activity.t("Parola 8–128 karakter; büyük harf, küçük harf ve sembol içermeli.", "Use 8–128 characters with uppercase, lowercase and a symbol.");
            case "rate_limited": return activity.t("Çok fazla deneme yapıldı. Biraz sonra tekrar dene.", "Too many attempts. Please try again later.");
            case "session_expired": return activity.t("Oturumun sona erdi. Yeniden giriş yap.", "Your session ended. Sign in again.");
            case "current_password_required": return activity.t("Mevcut parola doğru değil.", "The current password is incorrect.");
            default: return activity.t("Bağlantı kurulamadı. Bilgilerini kontrol edip tekrar dene.",
                    "Could not connect. Check your details and try again.");
        }
    }

    void render() {
        // Everything is rebuilt on each call, so field contents are lost on every redraw.
        box.removeAllViews();
        LinearLayout panel = activity.column();
        activity.pad(panel, 18);
        activity.round(panel, -1, 18, 0xFFE3E7EF);
        box.addView(panel, activity.lp(-1, -2));
        activity.gap(box, 18);
        // user() is null when the token is missing or expired, so an expired session falls through
        // to the sign-in form.
        JSONObject user = client.user();
        if (user != null) {
            panel.addView(activity.text(activity.t("Hesabım", "My account"), 21, 0xFF101E34, true));
            activity.gap(panel, 12);
            panel.addView(activity.text(user.optString("username"), 19, 0xFF101E34, true));
            panel.addView(activity.text(user.optString("email"), 13, 0xFF68768A, false));
            activity.gap(panel, 12);
            SimpleDateFormat fmt = new SimpleDateFormat(
                    "dd MMM yyyy", I18n.locale(activity.language));
            panel.addView(activity.text(activity.t("Oturum bitişi: ", "Session expires: ") +
                    fmt.format(new Date(client.expires() * 1000)), 12, 0xFF68768A, false));
            activity.gap(panel, 8);
            panel.addView(activity.text(activity.t(
                    "Uygulamayı kullandıkça 90 günlük süre yenilenir. Çıkış yapana kadar tekrar parola istenmez.",
                    "Use the app to renew the 90-day session. No password is needed again until sign-out or expiry."),
                    12, 0xFF68768A, false));
            activity.gap(panel, 12);
            if (client.offline()) {
                panel.addView(activity.text(activity.t(
                        "Çevrimdışı hesap bilgisi. Bağlantı gelince oturum doğrulanacak.",
                        "Offline account information. Your session will be checked when connected."),
                        12, 0xFFB87913, false));
                activity.gap(panel, 12);
            }
            if (!message.isEmpty()) {
                panel.addView(activity.text(message, 12, 0xFF18785D, false));
                activity.gap(panel, 12);
            }
            panel.addView(activity.button(activity.t("Parola değiştir", "Change password"), false,
                    this::passwordDialog));
            activity.gap(panel, 10);
            // logout clears the session before it returns, so the immediate render already shows
            // the sign-in form. The callback later replaces the message once the server revocation
            // succeeds or is deferred.
            panel.addView(activity.button(activity.t("Çıkış yap", "Sign out"), true, () -> {
                client.logout((r, e) -> {
                    if (!active()) return;
                    message = r.optBoolean("revocation_pending") ?
                            activity.t("Bu cihazdan çıkış yapıldı. Sunucu oturumu bağlantı gelince kapatılacak.",
                                    "Signed out on this device. Server sign-out will finish when connected.") :
                            activity.t("Çıkış yapıldı.", "Signed out.");
                    render();
                });
                message = activity.t("Bu cihazdan çıkış yapıldı.", "Signed out on this device.");
                render();
            }));
            return;
        }

        boolean register = mode.equals("register");
        boolean forgot = mode.equals("forgot");
        panel.addView(activity.text(register ? activity.t("Hesap oluştur", "Create account") :
                forgot ? activity.t("Şifremi unuttum", "Forgot password") :
                activity.t("Giriş yap", "Sign in"), 21, 0xFF101E34, true));
        activity.gap(panel, 8);
        panel.addView(activity.text(forgot ? activity.t("Parola yenileme bağlantısını e-postana göndereceğiz.",
                "We will email a password reset link.") :
                activity.t("Hesabına uygulamadan giriş yap. Oturumun 90 gün açık kalsın.",
                        "Sign in inside the app and stay signed in for 90 days."), 13, 0xFF68768A, false));
        activity.gap(panel, 16);
        if (!message.isEmpty()) {
            panel.addView(activity.text(message, 12, 0xFF18785D, false));
            activity.gap(panel, 12);
        }
        // Login shows username and password, register adds email, and forgot shows only email.
        // Missing fields stay null and read as empty strings at submit.
        EditText username = forgot ? null : input(panel, register ?
                activity.t("Kullanıcı adı", "Username") : activity.t("Kullanıcı adı veya e-posta", "Username or email"), false, false);
        EditText email = register || forgot ? input(panel, activity.t("E-posta", "Email"), false, true) : null;
        EditText password = forgot ? null : input(panel, activity.t("Parola", "Password"), true, false);
        if (password != null) {
            CheckBox show = new CheckBox(activity);
            show.setText(activity.t("Parolayı göster", "Show password"));
            show.setTextSize(12);
            show.setMinHeight(activity.dp(48));
            show.setOnCheckedChangeListener((button, checked) -> {
                // A null transformation shows plain text. The cursor is then put back at the end
                // of the text.
                password.setTransformationMethod(checked ? null :
                        PasswordTransformationMethod.getInstance());
                password.setSelection(password.length());
            });
            panel.addView(show);
        }
        if (register) { panel.addView(activity.text(error("password_policy"), 12, 0xFF68768A, false)); activity.gap(panel, 8); }
        TextView status = activity.text("", 12, 0xFFAC3030, false);
        panel.addView(status);
        activity.gap(panel, 6);
        // The real listener is attached below because it refers to submit, which cannot be used
        // inside the expression that creates it.
        TextView submit = activity.button(register ? activity.t("Hesap oluştur", "Create account") :
                forgot ? activity.t("Bağlantı gönder", "Send link") : activity.t("Giriş yap", "Sign in"), true, () -> {});
        panel.addView(submit, activity.lp(-1, 48));
        submit.setOnClickListener(v -> {
            String userValue = username == null ? "" : username.getText().toString().trim();
            String passValue = password == null ? "" : password.getText().toString();
            String emailValue = email == null ? "" : email.getText().toString().trim();
            // Username and email are trimmed but the password is not, so a password of only spaces
            // passes this check.
            if ((!forgot && userValue.isEmpty()) || (!forgot && passValue.isEmpty()) ||
                    ((register || forgot) && emailValue.isEmpty())) {
                status.setText(activity.t("Lütfen alanları doldur.", "Please complete all fields."));
                return;
            }
            // Stays disabled until the callback runs, which blocks double submission.
            submit.setEnabled(false);
            status.setText(activity.t("İşlem yapılıyor…", "Working…"));
            activity.hideKeyboard();
            AccountClient.Callback done = (ignored, error) -> {
                // The password is wiped even when the view is no longer active.
                if (password != null) password.setText("");
                if (!active()) return;
                submit.setEnabled(true);
                if (error != null) status.setText(this.error(error));
                else {
                    // Register and forgot succeed without signing in, so both return to the login
                    // form with a notice.
                    if (register) {
                        mode = "login";
                        message = activity.t("Doğrulama e-postası gönderildi. Doğruladıktan sonra buradan giriş yapabilirsin.",
                                "Verification email sent. Verify your email, then sign in here.");
                    } else if (forgot) {
                        mode = "login";
                        message = activity.t("Kayıtlı bir hesap varsa parola yenileme bağlantısı gönderildi.",
                                "If an account exists, a password reset link has been sent.");
                    } else message = activity.t("Giriş yapıldı.", "Signed in.");
                    render();
                }
            };
            // Register and forgot go out without a token through publicRequest. Login also
            // replaces any existing session.
            if (register) client.publicRequest("register", NoticeClient.json(
                    "username", userValue, "email", emailValue, "password", passValue,
                    "language", activity.language), done);
            else if (forgot) client.publicRequest("forgot", NoticeClient.json(
                    "email", emailValue), done);
            else client.login(userValue, passValue, done);
        });
        activity.gap(panel, 10);
        // Every mode switch clears message before redrawing.
        if (!register && !forgot) {
            panel.addView(activity.button(activity.t("Hesap oluştur", "Create account"), false, () -> { mode = "register"; message = ""; render(); }));
            activity.gap(panel, 8);
            panel.addView(activity.button(activity.t("Şifremi unuttum", "Forgot password"), false, () -> { mode = "forgot"; message = ""; render(); }));
        } else {
            panel.addView(activity.button(activity.t("Girişe dön", "Back to sign in"), false, () -> { mode = "login"; message = ""; render(); }));
        }
    }

    void passwordDialog() {
        LinearLayout box = activity.column();
        activity.pad(box, 18);
        EditText current = input(box, activity.t("Mevcut parola", "Current password"), true, false);
        EditText next = input(box, activity.t("Yeni parola", "New password"), true, false);
        TextView status = activity.text(error("password_policy"), 12, 0xFF68768A, false);
        box.addView(status);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(activity.t("Parola değiştir", "Change password"))
                .setView(box)
                .setNegativeButton(activity.t("Vazgeç", "Cancel"), null)
                .setPositiveButton(activity.t("Kaydet", "Save"), null).create();
        // Buttons exist only after show, and replacing the positive listener stops the dialog from
        // dismissing itself on click, so failed attempts keep it open.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            // Neither password is trimmed or checked locally; the server decides, and its error
            // code is shown in status.
            client.changePassword(current.getText().toString(), next.getText().toString(), (r, e) -> {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                if (e != null) status.setText(error(e));
                else {
                    // On success the client has already cleared the session, so the redraw shows
                    // the sign-in form with this notice.
                    current.setText(""); next.setText("");
                    dialog.dismiss();
                    message = activity.t("Parola değiştirildi. Yeni parolanla giriş yap.",
                            "Password changed. Sign in with your new password.");
                    if (active()) render();
                }
            });
        }));
        dialog.show();
    }
}
