package sh.lilith.lilithchat.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

/** Table registered with the database beside ShareMessage; the code reads no column of it. */
@Table(name = "share_message_channel")
public class ShareMessageChannel extends Model {
}
