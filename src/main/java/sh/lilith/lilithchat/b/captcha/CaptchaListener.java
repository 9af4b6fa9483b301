package sh.lilith.lilithchat.b.captcha;

/**
 * 捕获图形验证的流程
 * 1.上报新的触发，调用{@link CaptchaManager#onTriggerReceived(org.json.JSONObject)}；
 * 2.在触发点判断是否触发验证界面：{@link CaptchaManager#trigger(int)}，
 *   如果不需要立即触发，等待下次触发点出现。
 *
 *   默认实现{@link CaptchaManager}。
 */
public interface CaptchaListener {

}
