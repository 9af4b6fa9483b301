/*
 * Shows the network check logs as one newline-joined text, and lets the user report that text once
 * per page with the send button, followed by a success toast.
 */
package sh.lilith.lilithchat.chatinfo;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import net.neevek.android.lib.paginize.PageActivity;
import net.neevek.android.lib.paginize.annotation.InjectViewByName;
import net.neevek.android.lib.paginize.annotation.InsertPageLayoutByName;

import sh.lilith.lilithchat.common.page.StatefulPage;
import sh.lilith.lilithchat.common.report.ErrorReporter;
import sh.lilith.lilithchat.diagnose.ToastUtils;
import sh.lilith.lilithchat.jni.NetworkCheckManager;

/**
 * 网络诊断日志页面。
 */
@InsertPageLayoutByName(parent = "lilithchat_sdk_layout_content_container", value = "lilithchat_sdk_page_check_network")
public class NetworkCheckPage extends StatefulPage implements View.OnClickListener {
    @InjectViewByName(value = "lilithchat_sdk_tv_log_text")
    private TextView logView;
    @InjectViewByName(value = "lilithchat_sdk_btn_send_report", listenerTypes = View.OnClickListener.class)
    private Button sendReportButton;

    public NetworkCheckPage(PageActivity activity) {
        super(activity);
        List<String> logs = NetworkCheckManager.getInstance().getCheckLogs();
        String s = joinLines(logs);
        logView.setText(s);
    }

    /**
     * Puts a newline between entries but none at the end, so ["a", "b"] gives "a\nb"; an empty
     * list gives an empty string.
     */
    private String joinLines(List<String> logs) {
        StringBuilder sb = new StringBuilder();
        boolean firstLine = true;
        for (String log : logs) {
            if (firstLine) {
                firstLine = false;
            } else {
                sb.append("\n");
            }
            sb.append(log);
        }
        return sb.toString();
    }

    @Override
    public void onClick(View view) {
        // 不重复发送
        view.setEnabled(false);
        // 日志上报
        ErrorReporter.reportErrorLimited(logView.getText().toString(), "llc_log_type_check_network_log");
        // The reported text is whatever the log view shows, tagged with the network check log
        // type; the toast follows as soon as reportErrorLimited returns.
        ToastUtils.show("success");
    }
}
