package sh.lilith.lilithchat.pojo;

/** Outcome of a captcha the host showed: whether it passed and the token to submit. */
public class CaptchaResult {
    public final boolean success;
    public final String token;

    public CaptchaResult(boolean success, String token) {
        this.success = success;
        this.token = token;
    }
}
