package sh.lilith.lilithchat.pojo;

/** A contact picked in a contact list (for example when creating a group channel). */
public class Contact {
    public long uid;
    public String name;
    public String avatarUrl;
}
